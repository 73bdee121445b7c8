/*
 * Holds one workout session's progress as an immutable value that kotlinx.serialization can
 * encode. It covers timing, distance, the GPS track, pause state and the current segment.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

/**
 * Properties with defaults are optional when decoding, so input that lacks them still
 * deserializes. Only the first five properties must be present.
 */
@Serializable
data class WorkoutState(
    val sessionId: String,
    val planTitle: String,
    val sessionTitle: String,
    val segments: List<SessionSegmentDTO>,
    val startTimeMs: Long,
    val startWallClockMs: Long = 0,
    val elapsedSeconds: Long = 0,
    val distanceMeters: Double = 0.0,
    val gpsPoints: List<GpsTrackPoint> = emptyList(),
    val isPaused: Boolean = false,
    val pausedDurationMs: Long = 0,
    val currentSegmentIndex: Int = 0,
    val coachMessagesJson: String = "[]",
    val isStandalone: Boolean = false,
    val sportType: String = "RUNNING"
)
