/*
 * Serializable wrapper whose data payload defaults to null when input omits it.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LiveCoachCompleteResponse(
    val data: CompleteResponseData? = null
)
