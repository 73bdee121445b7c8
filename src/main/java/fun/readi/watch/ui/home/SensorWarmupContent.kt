/*
 * Assembles the sensor warmup screen as a scaling list with GPS, wrist HR and external HR rows, an
 * optional HR setup link, then start and cancel. Caller-supplied status values and callbacks pass
 * straight into each row, and the only state created here is the pulse animation that feeds the
 * start button.
 */
package `fun`.readi.watch.ui.home

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import `fun`.readi.watch.service.GpsStatus

@Composable
internal fun SensorWarmupContent(
  gpsStatus: GpsStatus,
  isRecording: Boolean,
  currentHeartRate: Int?,
  wristHrPermanentlyDenied: Boolean,
  pairedDeviceName: String?,
  currentExternalHeartRate: Int?,
  hrEnabled: Boolean,
  onCancel: () -> Unit,
  onStart: () -> Unit,
  onWristHrTap: () -> Unit,
  onPairExternalHr: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Pulsing scale for the start button
  val infiniteTransition = rememberInfiniteTransition(label = "pulse")
  // The scale runs from 1.0 to 1.05 in 900 ms and back, so a full pulse takes 1.8 s, and it is
  // passed on as State so the value is read inside the start button.
  val pulseScale =
    infiniteTransition.animateFloat(
      initialValue = 1f,
      targetValue = 1.05f,
      animationSpec = infiniteRepeatable(tween(durationMillis = 900), RepeatMode.Reverse),
      label = "pulseScale",
    )

  ScalingLazyColumn(
    modifier = modifier.fillMaxSize(),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // GPS row
    item { SensorWarmupGpsItem(gpsStatus) }

    // Wrist HR row
    item {
      SensorWarmupWristHrItem(wristHrPermanentlyDenied, onWristHrTap, hrEnabled, currentHeartRate)
    }

    // External HR row
    item {
      SensorWarmupExternalHrItem(pairedDeviceName, currentExternalHeartRate, onPairExternalHr)
    }

    // Quick HR configuration when no HR source is available
    if (!hrEnabled && currentExternalHeartRate == null) {
      // This shows when wrist HR is disabled and there is no external reading, which includes a
      // paired sensor that is still searching.
      item { SensorWarmupConfigureItem(onPairExternalHr) }
    }

    // Start button — always enabled
    item { SensorWarmupStartItem(onStart, pulseScale) }

    // Cancel
    item { SensorWarmupCancelItem(onCancel) }
  }
}
