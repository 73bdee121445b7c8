/*
 * Sealed set of four home states: loading, no plan, an error message, or plans paired with a list
 * of dates and an index.
 */
package `fun`.readi.watch.ui.home

import `fun`.readi.watch.data.model.PlanViewDTO
import java.time.LocalDate

sealed class HomeState {
    data object Loading : HomeState()
    data object NoPlan : HomeState()

    data class PlannedDays(
        val plans: List<PlanViewDTO>,
        val dayWindow: List<LocalDate>,
        val todayIndex: Int,
    ) : HomeState()

    data class Error(val message: String) : HomeState()
}
