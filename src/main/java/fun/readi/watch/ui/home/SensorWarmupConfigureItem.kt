/*
 * Renders a centered, primary-colored "Configure HR sensor" link that calls the external-HR
 * pairing callback when tapped, and the warmup list shows it only when no heart-rate source is
 * usable.
 */
package `fun`.readi.watch.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text

/** "Configure HR sensor" tappable link that opens external HR pairing. */
@Composable
internal fun SensorWarmupConfigureItem(
  onPairExternalHr: () -> Unit,
) {
  Spacer(Modifier.height(6.dp))
  // Since clickable precedes padding, the 16 by 6 dp padding is part of the tappable area.
  Text(
    "Configure HR sensor",
    color = MaterialTheme.colorScheme.primary,
    style = MaterialTheme.typography.bodySmall,
    textAlign = TextAlign.Center,
    modifier =
      Modifier
        .clickable { onPairExternalHr() }
        .padding(horizontal = 16.dp, vertical = 6.dp),
  )
}
