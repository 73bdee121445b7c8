/*
 * Selection handler tied to one sport; calling it passes the sport's name to onSportSelected.
 */
package `fun`.readi.watch.ui.home

import `fun`.readi.watch.data.model.SportType

internal class SportSelectAction(
  private val onSportSelected: (String) -> Unit,
  private val sport: SportType,
) : Function0<Unit> {

  override fun invoke() {
    onSportSelected(sport.name)
  }
}
