/*
 * Serializable record pairing a zone number with minPct/maxPct and minBpm/maxBpm bounds.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HrZoneRange(
    val zone: Int,
    val minPct: Int,
    val maxPct: Int,
    val minBpm: Int,
    val maxBpm: Int,
)
