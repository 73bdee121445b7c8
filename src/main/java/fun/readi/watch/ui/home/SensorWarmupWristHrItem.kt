package `fun`.readi.watch.ui.home

import androidx.compose.runtime.Composable

/**
 * Wrist HR sensor row for the sensor warmup screen.
 * Handles three cases: permanently denied, toggled off, or enabled (searching/connected).
 */
@Composable
internal fun SensorWarmupWristHrItem(
  wristHrPermanentlyDenied: Boolean,
  onWristHrTap: () -> Unit,
  hrEnabled: Boolean,
  currentHeartRate: Int?,
) {
  // Branch order matters: denial wins over the toggle, and a reading is ignored while HR is off.
  // Only those first two cases get a tap action.
  val (hrStatus, hrAction) =
    when {
      wristHrPermanentlyDenied ->
        SensorStatus.Action("Permission blocked — open Settings") to
          onWristHrTap

      !hrEnabled ->
        SensorStatus.Action("Tap to enable") to onWristHrTap

      currentHeartRate == null ->
        SensorStatus.Searching to null

      else ->
        SensorStatus.Connected("$currentHeartRate bpm") to null
    }
  SensorRow("❤", "Wrist HR", hrStatus, hrAction)
}
