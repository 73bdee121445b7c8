package `fun`.readi.watch.ui.workout

/**
 * Effective display mode for a [DataField] on the segment-aware screen.
 *
 * - [TIMER_COUNTDOWN]: TIMER ▼ — current segment is time-based with no
 *   distance target.
 * - [DISTANCE_COUNTDOWN]: DISTANCE ▼ — distance-based segment.
 * - [PACE_TARGET]: AVG_PACE → colored target. Segment has a target pace.
 */
enum class SegmentAwareMode { TIMER_COUNTDOWN, DISTANCE_COUNTDOWN, PACE_TARGET }
