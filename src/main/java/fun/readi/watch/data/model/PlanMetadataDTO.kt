/*
 * Serializable plan header: only id is required, and every other field falls back to its default
 * when missing from decoded input.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PlanMetadataDTO(
    val id: String,
    val title: String? = null,
    val sportType: String = "RUNNING",
    val startDate: String = "",
    val endDate: String = "",
    val totalSessions: Int = 0,
    val version: Int = 1,
    val targetRestDaysPerWeek: Int = 1
)
