package `fun`.readi.watch.ui.home

import androidx.compose.runtime.Composer
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text
import java.time.LocalDate

/**
 * Labels one day in the list. The caller passes today, so every header compares against one date.
 */
internal class DayHeaderItem(
  private val date: LocalDate,
  private val today: LocalDate,
) : Function3<ScalingLazyListItemScope, Composer?, Int, Unit> {

  override fun invoke(
    scope: ScalingLazyListItemScope,
    composer: Composer?,
    changed: Int,
  ) {
    Text(
        text = formatDayHeader(date = date, today = today),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
  }
}
