/*
 * Tears down a sensor warm-up binding when its Compose effect is disposed, unbinding the service
 * before deciding whether leaving counts as a cancel.
 */
package `fun`.readi.watch.ui.home

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class SensorWarmupConnectionDisposable(
    private val context: Context,
    private val connection: SensorWarmupServiceConnection,
    private val hasConfirmedRef: MutableState<Boolean>,
    private val forwardNavInProgress: MutableState<Boolean>,
    private val onCancelled: () -> Unit
) : DisposableEffectResult {

    override fun dispose() {
        try {
            // Any unbind exception is swallowed so the cancel check still runs.
            context.unbindService(connection)
        } catch (_: Exception) {}
        if (!hasConfirmedRef.value && !forwardNavInProgress.value) {
            onCancelled()
        }
    }
}
