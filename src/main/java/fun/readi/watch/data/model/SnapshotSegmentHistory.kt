/*
 * Serializable record of one indexed segment: its label, optional target and actual pace, distance
 * in meters and duration in seconds.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotSegmentHistory(
    val segmentIndex: Int,
    val label: String,
    val targetPace: String?,
    val actualPace: Double?,
    val distanceMeters: Double,
    val durationSeconds: Double
)
