/*
 * Serializable session context: coaching config, coach name, raw JSON thresholds, profile and
 * locale.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Keys absent from the input decode to the null defaults.
 */
@Serializable
data class SessionContextData(
    val coachingConfig: CoachingConfig? = null,
    val coachName: String? = null,
    val eventThresholds: JsonObject? = null,
    val profile: SessionContextProfile? = null,
    val locale: String? = null,
)
