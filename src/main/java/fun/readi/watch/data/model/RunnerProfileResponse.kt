package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

/**
 * Envelope: `{ "data": SessionContextProfile | null }`.
 */
@Serializable
data class RunnerProfileResponse(
    val data: SessionContextProfile? = null,
)
