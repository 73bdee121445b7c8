/*
 * Bridges Android's bind callbacks into Compose state: connecting publishes the service instance
 * and disconnecting clears it, so readers recompose on either change.
 */
package `fun`.readi.watch.ui.home

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import androidx.compose.runtime.MutableState

import `fun`.readi.watch.service.WorkoutForegroundService

/** Keeps the bound foreground service in [serviceState] while the connection is alive. */
class SensorWarmupServiceConnection(
    private val serviceState: MutableState<WorkoutForegroundService?>
) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // The binder is cast to the service's local binder, so binding must target that in-process
        // service.
        serviceState.value = (binder as WorkoutForegroundService.LocalBinder).getService()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        serviceState.value = null
    }
}
