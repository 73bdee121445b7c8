/*
 * Serializable sample of one workout moment, carrying elapsed time, distance and segment position,
 * with pace, heart rate and distance figures left null when unknown.
 */
package `fun`.readi.watch.service

import kotlinx.serialization.Serializable

@Serializable
data class GpsTick(
    val elapsedSeconds: Int,
    val distanceMeters: Double,
    val currentPaceSecondsPerUnit: Double?,
    val avgHeartRate: Double?,
    val currentSegmentIndex: Int,
    val currentSegmentLabel: String,
    val paceDeviationSeconds: Double?,
    val totalPlannedDistanceMeters: Double?,
    val longestRecentSessionMeters: Double?,
)
