/*
 * Callable taking a Composer and an Int that runs HomeScreen again with the arguments captured at
 * construction.
 */
package `fun`.readi.watch.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import `fun`.readi.watch.data.PlanRepository

class HomeScreenLambda(
    val repository: PlanRepository,
    val onSelect: (String) -> Unit,
    val onClick: (String) -> Unit,
    val onRefresh: () -> Unit,
    val onDismiss: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer?, Int, Unit> {

  override fun invoke(
    composer: Composer?,
    changedFlags: Int,
  ) {
    // The stored changed and defaults values are passed through unchanged, while the Int given at
    // call time is passed as changedInvalidate; a null composer is passed on as is.
    HomeScreen(
        repository = repository,
        onSelect = onSelect,
        onClick = onClick,
        onRefresh = onRefresh,
        onDismiss = onDismiss,
        modifier = modifier,
        changed = changed,
        defaults = defaults,
        composer = composer,
        changedInvalidate = changedFlags,
    )
  }
}
