/*
 * Serializable history of one segment; both paces are nullable, while distance (metres) and
 * duration (seconds) are required.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CompleteSegmentHistory(
    val index: Int,
    val type: String,
    val targetPace: String?,
    val actualPace: Double?,
    val distanceMeters: Double,
    val durationSeconds: Double
)
