/*
 * Draws the list entry at index as a SessionCard whose click reports that session's id.
 */
package `fun`.readi.watch.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import `fun`.readi.watch.data.model.StructuredSessionDTO

@Composable
internal fun ScalingLazyListItemScope.SessionItemContent(
  items: List<Any>,
  onSessionClick: (String) -> Unit,
  index: Int,
) {
    // The index must point at a StructuredSessionDTO entry; any other element type throws
    // ClassCastException.
    val session = items[index] as StructuredSessionDTO
    val linkedWorkouts = session.linkedWorkoutCount > 0
    SessionCard(
        session = session,
        linkedWorkouts = linkedWorkouts,
        onClick = remember(onSessionClick, session) {
            SessionClickAction(onSessionClick, session)
        },
    )
}
