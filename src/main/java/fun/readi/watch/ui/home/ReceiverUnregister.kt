/*
 * Handle returned to a DisposableEffect; on dispose it unregisters the GPS receiver from the given
 * context.
 */
package `fun`.readi.watch.ui.home

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class ReceiverUnregister(
  private val context: Context,
  private val receiver: GpsStateReceiver,
) : DisposableEffectResult {

  override fun dispose() {
    context.unregisterReceiver(receiver)
  }
}
