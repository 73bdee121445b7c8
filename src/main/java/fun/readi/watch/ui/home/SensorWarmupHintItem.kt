/*
 * Shows a hint string as a centered, dimmed small caption.
 */
package `fun`.readi.watch.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text

@Composable
private fun SensorWarmupHintItem(hintText: String) {
    // Copying onSurface with alpha 0.6 keeps the theme's text hue but mutes it, so the hint reads
    // as secondary.
    Text(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        text = hintText,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        textAlign = TextAlign.Center
    )
}
