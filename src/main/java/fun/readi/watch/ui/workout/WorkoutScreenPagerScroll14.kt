/*
 * Animates the given pager to its second page, index 1, suspending until the scroll finishes.
 */
package `fun`.readi.watch.ui.workout

import androidx.compose.foundation.pager.PagerState

internal suspend fun WorkoutScreenPagerScroll14(pagerState: PagerState) {
    pagerState.animateScrollToPage(1)
}
