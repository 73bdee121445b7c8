/*
 * Serializable pair of tag and message strings; neither has a default, so decoding needs both.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TopicCoveredEntry(
    val tag: String,
    val message: String,
)
