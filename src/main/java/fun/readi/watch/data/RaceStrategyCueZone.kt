/*
 * Groups race strategy item snapshots under a string key and a distance in kilometres.
 */
package `fun`.readi.watch.data

data class RaceStrategyCueZone(
    val key: String,
    val distanceKm: Double,
    val items: List<RaceStrategyItemCache>
)
