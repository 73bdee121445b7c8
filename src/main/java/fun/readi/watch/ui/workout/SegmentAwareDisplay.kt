package `fun`.readi.watch.ui.workout

import androidx.compose.ui.graphics.Color
import `fun`.readi.watch.service.FlatSegment
import `fun`.readi.watch.service.WorkoutMetrics

// ── Segment-aware display ─────────────────────────────────────────────────────

/** Seconds a pace value must be observed in-range for the pace target. */
const val PACE_TARGET_IN_RANGE_SECONDS = 10

// Segment-aware color palette.
val CountdownBlue = Color(0xFF4FC3F7)   // Material light blue 300
val OnPaceGreen = Color(0xFF66BB6A)     // Material green 400
val OffPaceRed = Color(0xFFE57373)      // Material red 300

/**
 * The mode this field should render in on the segment-aware screen, or
 * `null` if no override applies (caller should fall through to the default
 * layout). Returns `null` for any field that isn't TIMER/DISTANCE/AVG_PACE,
 * for standalone workouts, when the segment plan is empty, or
 * when the current segment doesn't carry the data that the override field
 * needs.
 */
fun segmentAwareModeFor(
    field: DataField,
    metrics: WorkoutMetrics,
    segmentPlan: List<FlatSegment>,
): SegmentAwareMode? {
    // Checked before the plan, so a standalone workout never gets an override even if segments are
    // present.
    if (metrics.isStandalone) return null
    if (segmentPlan.isEmpty()) return null
    // An index past the end, such as index 3 in a three-segment plan, yields null instead of
    // throwing.
    val segment = segmentPlan.getOrNull(metrics.currentSegmentIndex) ?: return null
    return when (field) {
        DataField.TIMER -> when {
            // Only time-based segments without a distance target count down the timer.
            (segment.distanceKm == null || segment.distanceKm <= 0.0) &&
                segment.durationMinutes != null && segment.durationMinutes > 0.0 ->
                SegmentAwareMode.TIMER_COUNTDOWN
            else -> null
        }
        // A segment with both a positive distance and a duration counts down distance; TIMER then
        // returns null.
        DataField.DISTANCE -> when {
            segment.distanceKm != null && segment.distanceKm > 0 ->
                SegmentAwareMode.DISTANCE_COUNTDOWN
            else -> null
        }
        DataField.AVG_PACE -> when {
            // A blank or whitespace-only target pace counts as no target.
            !segment.targetPace.isNullOrBlank() -> SegmentAwareMode.PACE_TARGET
            else -> null
        }
        else -> null
    }
}
