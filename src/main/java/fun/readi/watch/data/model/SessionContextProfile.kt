/*
 * Serializable heart-rate profile for a session, with every field optional and null by default.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionContextProfile(
    val maxHr: Int? = null,
    val restingHr: Int? = null,
    val hrZones: List<HrZoneRange>? = null,
)
