package `fun`.readi.watch.data

import kotlinx.serialization.Serializable

/**
 * Lightweight snapshot of a race strategy item for watch consumption.
 */
@Serializable
data class RaceStrategyItemCache(
    val id: String,
    val orderIndex: Int,
    val itemType: String,
    val distanceKm: Double,
    val notes: String? = null,
    val optional: Boolean? = null
)
