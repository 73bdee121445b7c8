/*
 * Serializable insight record: message, priority and type strings, plus optional topic tag.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InsightData(
    val message: String,
    val priority: String,
    val type: String,
    val topicTag: String? = null
)
