/*
 * Receives broadcasts and, on each one, checks again whether the GPS provider is enabled, writing
 * the result into shared Compose state.
 */
package `fun`.readi.watch.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import androidx.compose.runtime.MutableState

class GpsStateReceiver internal constructor(
  private val locationManager: LocationManager,
  private val isGpsEnabled: MutableState<Boolean>,
) : BroadcastReceiver() {

  override fun onReceive(
    context: Context?,
    intent: Intent?,
  ) {
    // The intent is ignored and the state comes from a fresh query, so repeated broadcasts are
    // harmless.
    isGpsEnabled.value = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
  }
}
