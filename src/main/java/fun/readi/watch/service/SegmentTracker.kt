/*
 * Expands a tree of planned session segments into one ordered flat list, then steps through it as
 * cumulative distance and elapsed time arrive through update. Each update turns the totals into
 * deltas since the previous call and adds them to the current segment. When that segment's
 * distance target is met, or its duration target if it has no distance, advance records the actual
 * values and makes the next segment current. The companion also parses pace strings and scores an
 * actual pace against a target range.
 */
package `fun`.readi.watch.service

import `fun`.readi.watch.data.model.ChildSegmentDTO
import `fun`.readi.watch.data.model.SessionSegmentDTO
import kotlin.math.roundToInt

/**
 * Flattens a segment tree into linear segments and tracks progress
 * as distance/time milestones are passed.
 */
class SegmentTracker(segments: List<SessionSegmentDTO>) {
    /**
     * Built once at construction; currentIndex and every index reported to callers point into this
     * list.
     */
    private val flatSegments =
        flattenSegments(segments)
    /**
     * Equal to the list size once every segment has been passed, which is what isComplete checks.
     */
    private var currentIndex = 0
    private var segmentDistanceMeters = 0.0
    private var segmentElapsedSeconds = 0L
    /**
     * Last totals seen, starting at zero, so the first update counts its whole totals as progress
     * in the first segment.
     */
    private var lastDistanceMeters = 0.0
    private var lastElapsedSeconds = 0L
    private val completedSegments = mutableListOf<CompletedSegment>()

    /**
     * Sums only segments that have a distance, so time-only segments add nothing. For example,
     * three 0.4 km reps with time-only recoveries give 1.2 km, which is 1200.0 m. The value is
     * null when the sum is zero, such as for a plan with only timed segments.
     */
    val totalPlannedDistanceMeters: Double? by lazy {
        val total = flatSegments.mapNotNull { it.distanceKm }.sum()
        if (total > 0) total * 1000.0 else null
    }

    /**
     * Returns null once every segment is passed; index is zero-based.
     */
    fun currentSegment(): CurrentSegmentInfo? {
        if (isComplete) return null
        return CurrentSegmentInfo(
            index = currentIndex,
            total = flatSegments.size,
            segment = flatSegments[currentIndex],
        )
    }

    val isComplete: Boolean get() = currentIndex >= flatSegments.size

    /**
     * Returns a copy, so callers cannot change the tracker's history.
     */
    fun segmentHistory(): List<CompletedSegment> = completedSegments.toList()

    fun flatSegmentCount(): Int = flatSegments.size

    fun allSegments(): List<FlatSegment> = flatSegments.toList()

    fun segmentProgressDistanceMeters(): Double = segmentDistanceMeters

    fun segmentProgressElapsedSeconds(): Long = segmentElapsedSeconds

    /**
     * Update with the current total distance and elapsed time.
     * Returns true if a segment transition occurred.
     */
    fun update(totalDistanceMeters: Double, totalElapsedSeconds: Long): Boolean {
        if (isComplete) return false

        // Progress comes from differences between successive totals, so calls must keep passing
        // totals from the same running count.
        val deltaDistance = totalDistanceMeters - lastDistanceMeters
        val deltaTime = totalElapsedSeconds - lastElapsedSeconds
        segmentDistanceMeters += deltaDistance
        segmentElapsedSeconds += deltaTime
        lastDistanceMeters = totalDistanceMeters
        lastElapsedSeconds = totalElapsedSeconds

        val segment = flatSegments[currentIndex]
        val targetKm = segment.distanceKm
        val targetMin = segment.durationMinutes

        // Distance wins over duration. A segment with neither a positive distance nor a positive
        // duration never advances here.
        if (targetKm != null && targetKm > 0) {
            // Overshoot is not carried forward. With a 1 km target and 1030 m reached, advance
            // zeroes the counter and the extra 30 m is dropped. At most one segment advances per
            // call, even if the delta covers several.
            if (segmentDistanceMeters >= targetKm * 1000.0) {
                advance()
                return true
            }
        } else if (targetMin != null && targetMin > 0) {
            // Minutes become seconds for the comparison, so a 5-minute target is met at 300 s.
            if (segmentElapsedSeconds >= (targetMin * 60).toLong()) {
                advance()
                return true
            }
        }

        return false
    }

    /**
     * Stores the segment with the distance and time actually covered, then resets the per-segment
     * counters for the next segment.
     */
    private fun advance() {
        completedSegments.add(
            CompletedSegment(
                segment = flatSegments[currentIndex],
                actualDistanceMeters = segmentDistanceMeters,
                actualDurationSeconds = segmentElapsedSeconds,
            ),
        )
        currentIndex++
        segmentDistanceMeters = 0.0
        segmentElapsedSeconds = 0L
    }

    companion object {
        private fun isRecoveryType(type: String): Boolean {
            return type == "RECOVERY" || type == "REST"
        }

        /**
         * Children carry no heart-rate zone or instructions. repIndex is the zero-based repetition
         * that produced this entry.
         */
        private fun childToFlat(child: ChildSegmentDTO, repIndex: Int): FlatSegment {
            return FlatSegment(
                type = child.type,
                label = child.label,
                distanceKm = child.distanceKm,
                durationMinutes = child.durationMinutes,
                targetPace = child.targetPace,
                targetPaceMax = child.targetPaceMax,
                targetHrZone = null,
                repIndex = repIndex,
                isRecovery = isRecoveryType(child.type),
                instructions = null,
            )
        }

        /**
         * Each segment takes the first matching path: repeated children, repeated distance reps,
         * or a single leaf. A segment with repCount above 1 but no children and no repDistanceKm
         * falls through to the leaf path and is emitted once, using targetDistanceKm.
         */
        fun flattenSegments(segments: List<SessionSegmentDTO>): List<FlatSegment> {
            val flat = mutableListOf<FlatSegment>()

            for (seg in segments) {
                // A missing repCount counts as one repetition, which sends the segment to the leaf
                // path.
                val repCount = seg.repCount ?: 1

                // Path 1: repeated children
                if (repCount > 1 && !seg.children.isNullOrEmpty()) {
                    for (r in 0 until repCount) {
                        for (child in seg.children) {
                            val isRecovery = isRecoveryType(child.type)
                            // With children [WORK, RECOVERY], repCount 3 and skipLastRest, the
                            // output is W,R,W,R,W. Only recovery-type children of the final
                            // repetition are dropped.
                            if (seg.skipLastRest == true && r == repCount - 1 && isRecovery) {
                                continue
                            }
                            flat.add(childToFlat(child, r))
                        }
                    }
                    continue
                }

                // Path 2: repDistanceKm with optional recovery
                if (repCount > 1 && seg.repDistanceKm != null) {
                    for (r in 0 until repCount) {
                        flat.add(
                            FlatSegment(
                                type = seg.type,
                                label = seg.label,
                                distanceKm = seg.repDistanceKm,
                                durationMinutes = seg.repDurationMinutes,
                                targetPace = seg.targetPace?.ifBlank { null },
                                targetPaceMax = seg.targetPaceMax,
                                targetHrZone = seg.targetHrZone,
                                repIndex = r,
                                isRecovery = false,
                                instructions = seg.instructions?.ifBlank { null },
                            ),
                        )
                        // A recovery entry is added when either a recovery distance or a recovery
                        // duration is set.
                        val hasRecovery = seg.recoveryDistanceKm != null || seg.recoveryDurationMinutes != null
                        if (hasRecovery) {
                            val isLast = r == repCount - 1
                            if (!(seg.skipLastRest == true && isLast)) {
                                flat.add(
                                    FlatSegment(
                                        type = "RECOVERY",
                                        label = "Recovery",
                                        distanceKm = seg.recoveryDistanceKm,
                                        durationMinutes = seg.recoveryDurationMinutes,
                                        targetPace = null,
                                        targetPaceMax = null,
                                        targetHrZone = null,
                                        repIndex = r,
                                        isRecovery = true,
                                        instructions = null,
                                    ),
                                )
                            }
                        }
                    }
                    continue
                }

                // Path 3: Leaf
                flat.add(
                    FlatSegment(
                        type = seg.type,
                        label = seg.label,
                        distanceKm = seg.targetDistanceKm,
                        durationMinutes = seg.durationMinutes,
                        targetPace = seg.targetPace?.ifBlank { null },
                        targetPaceMax = seg.targetPaceMax,
                        targetHrZone = seg.targetHrZone,
                        repIndex = null,
                        isRecovery = isRecoveryType(seg.type),
                        instructions = seg.instructions?.ifBlank { null },
                    ),
                )
            }

            return flat
        }

        /**
         * Parse a pace string like "5:30" into total seconds per km.
         */
        fun parsePaceToSeconds(pace: String): Double? {
            // Accepts an optional "/km" suffix, so "5:30/km" becomes 5*60+30 = 330.0. Any form
            // without exactly one colon, such as "1:05:00", returns null.
            val clean = pace.replace("/km", "").trim()
            val parts = clean.split(":")
            if (parts.size != 2) return null
            val min = parts[0].toDoubleOrNull() ?: return null
            val sec = parts[1].toDoubleOrNull() ?: return null
            return min * 60 + sec
        }

        /**
         * Compare actual pace to target pace range (seconds/km).
         * Returns null if pace string is unparseable.
         */
        fun comparePaceToTarget(
            actualPaceSecPerKm: Double,
            targetPace: String,
            targetPaceMax: String? = null,
        ): PaceComparison? {
            val minSec = parsePaceToSeconds(targetPace) ?: return null
            // An absent or unparseable maximum collapses the range to the single minimum pace.
            val maxSec = targetPaceMax?.let { parsePaceToSeconds(it) } ?: minSec

            // A non-positive actual pace is reported as below, with zero deviation and zero
            // adherence.
            if (actualPaceSecPerKm <= 0) {
                return PaceComparison("below", 0.0, 0)
            }

            return when {
                // Both range bounds are inclusive, and a pace inside the range scores 100.
                actualPaceSecPerKm in minSec..maxSec -> {
                    PaceComparison("within", 0.0, 100)
                }
                actualPaceSecPerKm > maxSec -> {
                    // Slower than target range
                    val deviation = actualPaceSecPerKm - maxSec
                    // For a 300–330 s target and an actual pace of 363 s, the deviation is 33 and
                    // the score is round(100*(1-33/330)) = 90. The score floors at 0 once the
                    // deviation reaches maxSec.
                    val adherence = maxOf(0, (100 * (1 - deviation / maxSec)).roundToInt())
                    PaceComparison("above", deviation, adherence)
                }
                else -> {
                    // Faster than target range
                    val deviation = minSec - actualPaceSecPerKm
                    // For a 300 s minimum and an actual pace of 270 s, the deviation is 30 and the
                    // score is round(100*(1-30/300)) = 90.
                    val adherence = maxOf(0, (100 * (1 - deviation / minSec)).roundToInt())
                    PaceComparison("below", deviation, adherence)
                }
            }
        }
    }
}
