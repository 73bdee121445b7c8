/*
 * Animates the pager to index 1, its second page.
 */
package `fun`.readi.watch.ui.workout

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToSecondPage(pagerState: PagerState) {
  pagerState.animateScrollToPage(1)
}
