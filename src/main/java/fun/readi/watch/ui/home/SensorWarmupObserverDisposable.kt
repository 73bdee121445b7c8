/*
 * Removes a lifecycle observer from its owner's lifecycle when the Compose effect holding it is
 * disposed, so no events reach it afterwards.
 */
package `fun`.readi.watch.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class SensorWarmupObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
