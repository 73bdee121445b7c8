package `fun`.readi.watch.ui.home

import androidx.compose.runtime.Composable

/**
 * External HR sensor row for the sensor warmup screen.
 * Handles three cases: no device paired, device paired but no reading, or device paired with reading.
 */
@Composable
internal fun SensorWarmupExternalHrItem(
  pairedDeviceName: String?,
  currentExternalHeartRate: Int?,
  onPairExternalHr: () -> Unit,
) {
  val extStatus =
    when {
      // With no device paired, any external reading is ignored and the row asks to pair.
      pairedDeviceName == null ->
        SensorStatus.Action("Tap to pair")

      currentExternalHeartRate == null ->
        SensorStatus.Searching

      else ->
        SensorStatus.Connected("$currentExternalHeartRate bpm")
    }
  // The pairing callback is passed in every state, so tapping a connected device still opens
  // pairing.
  SensorRow("📶", pairedDeviceName?.truncateForRow() ?: "External HR", extStatus, onPairExternalHr)
}
