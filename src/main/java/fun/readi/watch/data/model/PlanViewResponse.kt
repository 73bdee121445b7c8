package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

/**
 * Envelope: `{ "data": PlanViewDTO }`.
 */
@Serializable
data class PlanViewResponse(val data: PlanViewDTO)
