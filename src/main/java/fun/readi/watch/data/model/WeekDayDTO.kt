/*
 * Serializable day record holding sessions; every field has a default, so input may omit any key.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WeekDayDTO(
    val date: String = "",
    val isRestDay: Boolean = false,
    val sessions: List<StructuredSessionDTO> = emptyList(),
)
