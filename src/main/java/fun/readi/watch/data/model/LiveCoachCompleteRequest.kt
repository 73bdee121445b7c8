/*
 * Bundles a run session's timing, distance, pace, heart rate, coach messages, segment history and
 * optional GPS and heart-rate tracks into one serializable payload.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

/**
 * Properties that default to null may be absent when decoding; the default Json encoder omits them
 * while still null.
 */
@Serializable
data class LiveCoachCompleteRequest(
    val sessionId: String,
    val startedAt: String,
    val durationSeconds: Int,
    val distanceMeters: Double,
    val averagePaceSecondsPerKm: Double,
    val averageHeartRate: Int? = null,
    val coachMessages: List<CompleteCoachMessage>,
    val segmentHistory: List<CompleteSegmentHistory>,
    val gpsPoints: List<CompleteGpsPoint>? = null,
    val hrTrack: HrTrack? = null,
    val externalAverageHeartRate: Int? = null,
    val externalHrTrack: HrTrack? = null,
)
