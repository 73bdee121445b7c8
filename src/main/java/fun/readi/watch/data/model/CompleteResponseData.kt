/*
 * Serializable completion result: the session id, plus whether a summary was generated.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CompleteResponseData(
    val sessionId: String,
    val summaryGenerated: Boolean
)
