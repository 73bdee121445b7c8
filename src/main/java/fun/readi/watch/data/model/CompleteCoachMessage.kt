/*
 * Holds one coach message as a kotlinx-serializable record; zoneId and triggerDistanceKm are
 * optional and default to null when omitted.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CompleteCoachMessage(
    val timestamp: String,
    val message: String,
    val type: String,
    val priority: String,
    val source: String,
    val zoneId: String? = null,
    val triggerDistanceKm: Double? = null
)
