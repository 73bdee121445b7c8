/*
 * Compose disposal result that unbinds the given service connection when its effect leaves
 * composition.
 */
package `fun`.readi.watch.ui.workout

import android.content.Context
import android.content.ServiceConnection
import androidx.compose.runtime.DisposableEffectResult

internal class ServiceUnbindEffect(
    private val context: Context,
    private val connection: ServiceConnection
) : DisposableEffectResult {
    override fun dispose() {
        // The connection must be bound through this same context, or Android throws
        // IllegalArgumentException.
        context.unbindService(connection)
    }
}
