/*
 * Renders a dimmed, tappable "Cancel" text under a small spacer, and tapping it invokes the
 * supplied back callback, which the warmup screen wires to its cancel handler.
 */
package `fun`.readi.watch.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text

/** Cancel link for the sensor warmup screen. */
@Composable
internal fun SensorWarmupCancelItem(
  onNavigateBack: () -> Unit,
) {
  Spacer(Modifier.height(4.dp))
  // Since clickable comes before padding, the 16 by 8 dp padding lies inside the tappable area and
  // enlarges the touch target.
  Text(
    "Cancel",
    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
    style = MaterialTheme.typography.bodySmall,
    modifier =
      Modifier
        .clickable { onNavigateBack() }
        .padding(horizontal = 16.dp, vertical = 8.dp),
  )
}
