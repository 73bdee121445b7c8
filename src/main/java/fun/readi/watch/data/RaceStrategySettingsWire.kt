package `fun`.readi.watch.data

import kotlinx.serialization.Serializable

/**
 * No default, so decoding fails when zoneLeadDistanceMeters is absent.
 */
@Serializable
private data class RaceStrategySettingsWire(
    val zoneLeadDistanceMeters: Int,
)
