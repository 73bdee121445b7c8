/*
 * Serializable wire shape holding a single integer zone lead distance.
 */
package `fun`.readi.watch.data

import kotlinx.serialization.Serializable

@Serializable
internal data class RaceStrategySettingsWire(
    val zoneLeadDistanceMeters: Int,
)
