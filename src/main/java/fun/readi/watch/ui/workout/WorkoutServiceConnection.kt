/*
 * Publishes the bound WorkoutForegroundService into Compose state on connect and resets it to null
 * on disconnect, so readers recompose.
 */
package `fun`.readi.watch.ui.workout

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import androidx.compose.runtime.MutableState
import `fun`.readi.watch.service.WorkoutForegroundService

class WorkoutServiceConnection(
  private val serviceState: MutableState<WorkoutForegroundService?>
) : ServiceConnection {
  override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
    // The binder must be a LocalBinder, otherwise this cast throws ClassCastException.
    serviceState.value = (binder as WorkoutForegroundService.LocalBinder).getService()
  }
  override fun onServiceDisconnected(name: ComponentName?) {
    serviceState.value = null
  }
}
