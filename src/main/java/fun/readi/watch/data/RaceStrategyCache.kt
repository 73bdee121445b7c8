/*
 * Serializable cached race strategy for one training session, with a version, optional notes, an
 * update time and its items.
 */
package `fun`.readi.watch.data

import kotlinx.serialization.Serializable

@Serializable
data class RaceStrategyCache(
    val id: String,
    val trainingSessionId: String,
    val version: Int,
    val notes: String? = null,
    val updatedAt: String,
    val items: List<RaceStrategyItemCache>
)
