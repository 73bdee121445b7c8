package `fun`.readi.watch.ui.home

import androidx.compose.runtime.Composable
import `fun`.readi.watch.service.GpsStatus

/**
 * GPS status row for the sensor warmup screen.
 * Maps [GpsStatus] to the matching [SensorStatus] and renders a single [SensorRow].
 */
@Composable
internal fun SensorWarmupGpsItem(
  gpsStatus: GpsStatus,
) {
  // The when has no else branch, so a new GpsStatus constant won't compile until it is mapped
  // here.
  val status =
    when (gpsStatus) {
      GpsStatus.ACQUIRING -> SensorStatus.Searching
      GpsStatus.LOCKED -> SensorStatus.Connected("Connected")
      GpsStatus.UNAVAILABLE -> SensorStatus.Unavailable("Unavailable")
    }
  // The GPS row passes no tap action.
  SensorRow("📍", "GPS", status, null)
}
