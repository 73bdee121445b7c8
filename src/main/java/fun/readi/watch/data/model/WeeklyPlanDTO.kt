/*
 * Serializable holder for one week's plan: index, date range, sessions and per-day entries.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

/**
 * The defaults let decoding succeed when any of these fields is missing from the input.
 */
@Serializable
data class WeeklyPlanDTO(
    val weekIndex: Int = 0,
    val startDate: String = "",
    val endDate: String = "",
    val sessions: List<StructuredSessionDTO> = emptyList(),
    val days: List<WeekDayDTO> = emptyList()
)
