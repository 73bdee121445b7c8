/*
 * Compose disposal result that clears the keep-screen-on window flag when its effect leaves
 * composition.
 */
package `fun`.readi.watch.ui.workout

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnEffect(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        // A null activity or window makes disposal do nothing.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
