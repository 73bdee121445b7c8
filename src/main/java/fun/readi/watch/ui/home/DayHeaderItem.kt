/*
 * Shows one date header row in a scaling lazy list, using the theme's primary colour and large
 * label style.
 */
package `fun`.readi.watch.ui.home

import androidx.compose.runtime.Composable
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text
import java.time.LocalDate

@Composable
internal fun ScalingLazyListItemScope.DayHeaderItem(
  date: LocalDate,
  today: LocalDate,
) {
    Text(
        text = formatDayHeader(date = date, today = today),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}
