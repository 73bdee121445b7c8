package `fun`.readi.watch.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import `fun`.readi.watch.data.model.StructuredSessionDTO

class SessionItemContent(
  private val items: List<Any>,
  private val onSessionClick: (String) -> Unit,
) : Function4<ScalingLazyListItemScope, Int, Composer?, Int, Unit> {

  override fun invoke(
    scope: ScalingLazyListItemScope,
    index: Int,
    composer: Composer?,
    changed: Int,
  ) {
    // Throws ClassCastException if the item at index is not a StructuredSessionDTO.
    val session = items[index] as StructuredSessionDTO
    val linkedWorkouts = session.linkedWorkoutCount > 0
    SessionCard(
        session = session,
        linkedWorkouts = linkedWorkouts,
        onClick = remember(onSessionClick, session) {
            // Rebuilt only when onSessionClick or session changes, so the click handler stays
            // stable across recompositions.
            SessionClickAction(onSessionClick, session)
        },
    )
  }
}
