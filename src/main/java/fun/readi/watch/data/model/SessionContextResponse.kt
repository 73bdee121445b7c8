package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

/**
 * Top-level wrapper around the session context payload.
 */
@Serializable
data class SessionContextResponse(
    val data: SessionContextData? = null
)
