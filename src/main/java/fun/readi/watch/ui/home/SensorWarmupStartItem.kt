/*
 * Renders a full-width, inset "Confirm start" button that invokes the start callback and scales
 * with the supplied pulse animation.
 */
package `fun`.readi.watch.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.Text

/** Primary start button, always enabled with a pulsing scale animation. */
@Composable
internal fun SensorWarmupStartItem(
  onStartWorkout: () -> Unit,
  pulseScale: State<Float>,
) {
  // Reading pulseScale.value here ties each animation frame to this button, and scale changes only
  // drawing, so layout size and the neighbouring rows stay fixed.
  Button(
    onClick = onStartWorkout,
    modifier =
      Modifier
        .fillMaxWidth()
        .padding(horizontal = 20.dp)
        .scale(pulseScale.value),
  ) {
    Text(text = "✓ Confirm start")
  }
}
