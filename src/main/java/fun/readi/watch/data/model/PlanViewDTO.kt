/*
 * Serializable plan view pairing metadata with weekly plans, which default to an empty list.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PlanViewDTO(
    val metadata: PlanMetadataDTO,
    val weekly: List<WeeklyPlanDTO> = emptyList()
)
