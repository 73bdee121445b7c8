/*
 * Serializable trigger: type and severity are required strings, while detail defaults to null.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CoachingTrigger(
    val type: String,
    val severity: String,
    val detail: CoachingTriggerDetail? = null
)
