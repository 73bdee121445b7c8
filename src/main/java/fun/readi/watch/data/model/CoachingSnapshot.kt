package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

/**
 * Fields without defaults must be present when decoding, or kotlinx.serialization throws. Nullable
 * fields with defaults may be omitted and decode as null. Under default Json settings, fields
 * still holding their defaults are not encoded, so unset optional fields are left out of the
 * payload.
 */
@Serializable
data class CoachingSnapshot(
    val sessionId: String,
    val elapsedSeconds: Int,
    val distanceMeters: Double,
    val currentSegmentIndex: Int,
    val currentPace: Double?,
    val recentPaces: List<Double>,
    val segmentHistory: List<SnapshotSegmentHistory>,
    val totalSegments: Int? = null,
    val paceComparison: SnapshotPaceComparison? = null,
    val avgHeartRate: Int? = null,
    val currentHeartRate: Int? = null,
    val trigger: CoachingTrigger? = null,
    /**
     * Non-primary events detected this tick, alongside the primary trigger.
     * Null when no secondary events are present.
     */
    val secondaryEvents: List<CoachingTrigger>? = null,
    /**
     * Topics already covered in this session. Null when not provided.
     */
    val topicsCovered: List<TopicCoveredEntry>? = null,
    /**
     * Type of client that sent this snapshot, e.g. "phone".
     */
    val clientType: String? = null,
    // ── Altitude ──────────────────────────────────────────────────────────
    /**
     * Last known altitude in meters, or null if unavailable.
     */
    val currentAltitudeMeters: Double? = null,
    /**
     * Difference in meters between the most recent altitude sample and the
     * sample taken ~60 seconds earlier. Positive = climbing, negative =
     * descending. Null when not available.
     */
    val altitudeDeltaMetersLast60s: Double? = null
)
