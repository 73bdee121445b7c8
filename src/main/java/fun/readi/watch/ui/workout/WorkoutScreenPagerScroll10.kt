package `fun`.readi.watch.ui.workout

import androidx.compose.foundation.pager.PagerState

/** Animates the pager to page 1. */
internal suspend fun WorkoutScreenPagerScroll10(pagerState: PagerState) {
    // Suspends until the animation ends or the calling coroutine is cancelled.
    pagerState.animateScrollToPage(1)
}
