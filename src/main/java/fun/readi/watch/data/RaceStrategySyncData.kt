/*
 * Serializable sync payload carrying a list of cached race strategies.
 */
package `fun`.readi.watch.data

import kotlinx.serialization.Serializable

@Serializable
internal data class RaceStrategySyncData(
    val strategies: List<RaceStrategyCache>,
)
