/*
 * Wraps active plans under data; a missing data key decodes to an empty list.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ActivePlansResponse(
    val data: List<ActivePlanDTO> = emptyList(),
)
