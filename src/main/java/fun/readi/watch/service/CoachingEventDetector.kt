/*
 * Turns a stream of workout ticks into coaching events by running separate detectors over each
 * tick and keeping each detector's state between calls. processTick runs the greeting, segment,
 * pace, heart-rate and milestone checks in that order, collects what they return, and sorts the
 * result by position in EVENT_PRIORITY. The pace and heart-rate checks use hysteresis: a condition
 * must hold for a configured number of elapsed seconds before it fires, fires once, and is
 * re-armed only when the condition clears. The greeting and the milestones fire at most once until
 * reset returns every field to its starting value.
 */
package `fun`.readi.watch.service

import kotlin.math.roundToInt

/**
 * Event detector with per-type stateful hysteresis.
 *
 * All times use elapsed-workout seconds (not wall-clock).
 */
class CoachingEventDetector(
    private val thresholds: EventThresholds,
    private val sportType: SportType,
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    // ── State ───────────────────────────────────────────────────────────

    // SEGMENT_TRANSITION
    private var lastSegmentIndex: Int? = null
    // The label is kept next to the index so that a transition event can report the segment being
    // left.
    private var lastSegmentLabel: String? = null

    // PACE_DRIFT_OFF / PACE_DRIFT_BACK
    private var driftOffStartElapsed: Int? = null
    // Stays true after PACE_DRIFT_OFF until PACE_DRIFT_BACK fires or the deviation becomes null;
    // while it is true, drift-off cannot fire again and the drift-back timer is active.
    private var driftOffFired = false
    private var driftBackStartElapsed: Int? = null

    // PACE_SURGE
    private var surgeStartElapsed: Int? = null
    // Blocks repeat PACE_SURGE events until the deviation leaves the surge band.
    private var surgeFired = false

    // HR_ANOMALY
    private var hrAnomalyStartElapsed: Int? = null
    private var hrAnomalyFired = false

    // HR_DRIFT (rolling buffer)
    private var hrWindow: MutableList<HrReading> = mutableListOf()
    // Set when HR_DRIFT fires and cleared only once the measured drift falls below half of
    // hrDriftBpmDelta.
    private var hrDriftFired = false
    // The running mean hrBaselineSum / hrBaselineCount, which stays null until the first
    // heart-rate reading is counted.
    private var hrBaseline: Double? = null
    private var hrBaselineSum = 0.0
    private var hrBaselineCount = 0

    // MILESTONE_HALFWAY
    private var halfwayFired = false

    // MILESTONE_FINAL_STRETCH
    private var finalStretchFired = false

    // MILESTONE_PERSONAL_FIRST
    private var personalFirstFired = false

    // WORKOUT_START_GREETING
    private var firstTick = true

    // ── Resolved thresholds (per sport) ─────────────────────────────────

    private val paceDriftOffThreshold = resolveThreshold(thresholds.paceDriftOffDeviationSec, sportType)
    // Each threshold is resolved once, for the sport fixed at construction.
    private val paceDriftBackThreshold = resolveThreshold(thresholds.paceDriftBackDeviationSec, sportType)
    private val paceSurgeThreshold = resolveThreshold(thresholds.paceSurgeDeviationSec, sportType)
    private val finalStretchThreshold = resolveThreshold(thresholds.finalStretchDistanceMeters, sportType)

    // ── Public API ──────────────────────────────────────────────────────

    /** Process a GPS tick and return zero or more coaching events. */
    fun processTick(tick: GpsTick): List<CoachingEvent> {
        // Every check runs on every tick because each one updates its own state, even when an
        // earlier check has already produced an event.
        val events = mutableListOf<CoachingEvent>()

        // WORKOUT_START_GREETING
        checkWorkoutStartGreeting()?.let { events.add(it) }

        // SEGMENT_TRANSITION
        checkSegmentTransition(tick)?.let { events.add(it) }

        // PACE_DRIFT_OFF / PACE_DRIFT_BACK / PACE_SURGE
        checkPaceEvents(tick)?.let { events.add(it) }

        // HR_ANOMALY / HR_DRIFT
        events.addAll(checkHrEvents(tick))

        // MILESTONE_*
        events.addAll(checkMilestones(tick))

        // Sort by priority tier (lower index = higher priority)
        if (events.size > 1) {
            // A type missing from EVENT_PRIORITY gets index -1 and so sorts first; sortBy is
            // stable, so equal keys keep the order in which the checks added them.
            events.sortBy { EVENT_PRIORITY.indexOf(it.type) }
        }

        return events
    }

    /** Reset all detector state. */
    fun reset() {
        firstTick = true
        lastSegmentIndex = null
        lastSegmentLabel = null
        driftOffStartElapsed = null
        driftOffFired = false
        driftBackStartElapsed = null
        surgeStartElapsed = null
        surgeFired = false
        hrAnomalyStartElapsed = null
        hrAnomalyFired = false
        hrWindow = mutableListOf()
        hrDriftFired = false
        hrBaseline = null
        hrBaselineSum = 0.0
        hrBaselineCount = 0
        halfwayFired = false
        finalStretchFired = false
        personalFirstFired = false
    }

    // ── Internal: Workout Start Greeting ────────────────────────────────

    private fun checkWorkoutStartGreeting(): CoachingEvent? {
        // Fires on the first tick after construction or reset, whatever that tick contains.
        if (!firstTick) return null
        firstTick = false
        return CoachingEvent(type = EventType.WORKOUT_START_GREETING, severity = Severity.LOW)
    }

    // ── Internal: Segment Transition ────────────────────────────────────

    private fun checkSegmentTransition(tick: GpsTick): CoachingEvent? {
        val prevIndex = lastSegmentIndex
        val prevLabel = lastSegmentLabel
        lastSegmentIndex = tick.currentSegmentIndex
        lastSegmentLabel = tick.currentSegmentLabel

        // The first tick only records the index and label, because there is nothing yet to compare
        // against.
        if (prevIndex == null) return null

        // Check actual index advancement, not intent
        if (tick.currentSegmentIndex == prevIndex) return null

        // Any index change fires, including a move backwards; segmentLabelFrom may be null.
        return CoachingEvent(
            type = EventType.SEGMENT_TRANSITION,
            severity = Severity.MEDIUM,
            detail = EventDetail(
                segmentLabelFrom = prevLabel,
                segmentLabelTo = tick.currentSegmentLabel,
            ),
        )
    }

    // ── Internal: Pace Events ───────────────────────────────────────────

    private fun checkPaceEvents(tick: GpsTick): CoachingEvent? {
        // At most one pace event comes out per tick because each firing branch returns early; a
        // tick that fires drift-off skips the drift-back and surge checks.
        val dev = tick.paceDeviationSeconds
        // A null deviation drops any pending drift-back, so drift-off can fire again later.
        if (dev == null) {
            // Reset all pace state when deviation is null
            driftOffStartElapsed = null
            driftOffFired = false
            driftBackStartElapsed = null
            surgeStartElapsed = null
            surgeFired = false
            return null
        }

        // PACE_DRIFT_OFF — sustained positive deviation >= threshold
        if (dev >= paceDriftOffThreshold) {
            if (driftOffStartElapsed == null) {
                driftOffStartElapsed = tick.elapsedSeconds
            }
            // With paceSustainedSeconds 20 and a first over-threshold tick at elapsed 100, the
            // event fires on the first tick at elapsed 120 or later.
            if (!driftOffFired && (tick.elapsedSeconds - driftOffStartElapsed!!) >= thresholds.paceSustainedSeconds) {
                driftOffFired = true
                return CoachingEvent(
                    type = EventType.PACE_DRIFT_OFF,
                    severity = Severity.MEDIUM,
                    detail = EventDetail(deviationSeconds = dev),
                )
            }
        } else {
            // Falling below the off threshold restarts the timer but leaves driftOffFired set, so
            // drift-back can still follow.
            driftOffStartElapsed = null
        }

        // PACE_DRIFT_BACK — deviation returns below back threshold
        if (driftOffFired && dev < paceDriftBackThreshold) {
            if (driftBackStartElapsed == null) {
                driftBackStartElapsed = tick.elapsedSeconds
            }
            if ((tick.elapsedSeconds - driftBackStartElapsed!!) >= thresholds.paceSustainedSeconds) {
                driftOffFired = false
                driftBackStartElapsed = null
                driftOffStartElapsed = null
                return CoachingEvent(
                    type = EventType.PACE_DRIFT_BACK,
                    severity = Severity.LOW,
                    detail = EventDetail(deviationSeconds = dev),
                )
            }
        } else if (driftOffFired && dev >= paceDriftBackThreshold) {
            driftBackStartElapsed = null
        }

        // PACE_SURGE — too fast (negative deviation)
        if (dev <= -paceSurgeThreshold) {
            if (surgeStartElapsed == null) {
                surgeStartElapsed = tick.elapsedSeconds
            }
            if (!surgeFired && (tick.elapsedSeconds - surgeStartElapsed!!) >= thresholds.paceSustainedSeconds) {
                surgeFired = true
                return CoachingEvent(
                    type = EventType.PACE_SURGE,
                    severity = Severity.MEDIUM,
                    detail = EventDetail(deviationSeconds = dev),
                )
            }
        } else {
            // Leaving the surge band re-arms the surge at once, unlike drift-off, which needs a
            // drift-back first.
            surgeStartElapsed = null
            surgeFired = false
        }

        return null
    }

    // ── Internal: HR Events ─────────────────────────────────────────────

    private fun checkHrEvents(tick: GpsTick): List<CoachingEvent> {
        // Ticks without heart rate return nothing and leave all heart-rate state untouched,
        // including running anomaly timers.
        val hr = tick.avgHeartRate ?: return emptyList()
        val events = mutableListOf<CoachingEvent>()

        // Append to rolling window
        hrWindow.add(HrReading(tick.elapsedSeconds, hr))

        // Trim window to configured duration
        val windowSeconds = thresholds.hrDriftWindowMinutes * 60
        // A 10-minute setting gives 600 s, so at elapsed 900 the readings before 300 are removed.
        val cutoff = tick.elapsedSeconds - windowSeconds
        hrWindow.removeAll { it.elapsed < cutoff }

        // Build simple baseline (mean of first ~60s of data)
        if (hrBaselineCount < 10 || (hrWindow.isNotEmpty() && hrWindow[0].elapsed <= 60)) {
            if (hrBaselineCount < 10 || tick.elapsedSeconds <= 60) {
                hrBaselineSum += hr
                hrBaselineCount++
                hrBaseline = hrBaselineSum / hrBaselineCount
            }
        }

        // HR_ANOMALY — any data spike vs baseline
        val baseline = hrBaseline
        // Deviation in either direction counts. With a baseline of 140 and a delta of 10, readings
        // of 151 or 129 start the hrAnomalySustainedSeconds timer. The event stays fired until a
        // reading falls back inside the band.
        if (baseline != null && Math.abs(hr - baseline) > thresholds.hrDriftBpmDelta) {
            if (hrAnomalyStartElapsed == null) {
                hrAnomalyStartElapsed = tick.elapsedSeconds
            }
            if (!hrAnomalyFired && (tick.elapsedSeconds - hrAnomalyStartElapsed!!) >= thresholds.hrAnomalySustainedSeconds) {
                hrAnomalyFired = true
                events.add(
                    CoachingEvent(
                        type = EventType.HR_ANOMALY,
                        severity = Severity.MEDIUM,
                        detail = EventDetail(hrDelta = (hr - baseline).roundToInt()),
                    )
                )
            }
        } else {
            hrAnomalyStartElapsed = null
            hrAnomalyFired = false
        }

        // HR_DRIFT — rolling window trend
        val halfWindow = windowSeconds * 0.5
        // The window must span at least half its length before drift is measured; with a 600 s
        // window, the oldest reading must be 300 s or more behind the current tick.
        if (hrWindow.size >= 2 && (tick.elapsedSeconds - hrWindow[0].elapsed) >= halfWindow) {
            // "Early" means readings within 30 s of the oldest one and "late" means readings from
            // the last 30 s. Only a rise counts as drift. For example, early 140, late 152 and a
            // delta of 10 give a drift of 12, which fires; the event re-arms once the drift drops
            // below 5.
            val earlyEntries = hrWindow.filter { it.elapsed <= hrWindow[0].elapsed + 30 }
            val earlyAvg = earlyEntries.map { it.hr }.average()
            val lateEntries = hrWindow.filter { it.elapsed >= tick.elapsedSeconds - 30 }
            val lateAvg = lateEntries.map { it.hr }.average()
            val driftUp = lateAvg - earlyAvg

            if (driftUp >= thresholds.hrDriftBpmDelta && !hrDriftFired) {
                hrDriftFired = true
                events.add(
                    CoachingEvent(
                        type = EventType.HR_DRIFT,
                        severity = Severity.LOW,
                        detail = EventDetail(hrDelta = driftUp.roundToInt()),
                    )
                )
            }

            // Re-arm when the drift falls below 50% of the threshold
            if (driftUp < thresholds.hrDriftBpmDelta * 0.5) {
                hrDriftFired = false
            }
        }

        return events
    }

    // ── Internal: Milestones ────────────────────────────────────────────

    private fun checkMilestones(tick: GpsTick): List<CoachingEvent> {
        val events = mutableListOf<CoachingEvent>()
        // A null planned total disables both the halfway and the final-stretch milestones.
        val totalPlanned = tick.totalPlannedDistanceMeters

        // MILESTONE_HALFWAY
        if (!halfwayFired && totalPlanned != null && totalPlanned > 0 &&
            tick.distanceMeters >= totalPlanned * 0.5
        ) {
            halfwayFired = true
            events.add(
                CoachingEvent(
                    type = EventType.MILESTONE_HALFWAY,
                    severity = Severity.LOW,
                    detail = EventDetail(distanceAtEvent = tick.distanceMeters),
                )
            )
        }

        // MILESTONE_FINAL_STRETCH
        if (!finalStretchFired && totalPlanned != null &&
            totalPlanned >= thresholds.milestoneFinalStretchMinTotalDistanceMeters &&
            (totalPlanned - tick.distanceMeters) <= finalStretchThreshold
        ) {
            finalStretchFired = true
            events.add(
                CoachingEvent(
                    type = EventType.MILESTONE_FINAL_STRETCH,
                    severity = Severity.LOW,
                    detail = EventDetail(distanceAtEvent = tick.distanceMeters),
                )
            )
        }

        // MILESTONE_PERSONAL_FIRST
        val longest = tick.longestRecentSessionMeters
        // The distance must be strictly greater than the longest recent session; a null or zero
        // value disables this milestone.
        if (!personalFirstFired && longest != null && longest > 0 &&
            tick.distanceMeters > longest
        ) {
            personalFirstFired = true
            events.add(
                CoachingEvent(
                    type = EventType.MILESTONE_PERSONAL_FIRST,
                    severity = Severity.MEDIUM,
                    detail = EventDetail(distanceAtEvent = tick.distanceMeters),
                )
            )
        }

        return events
    }

    // One heart-rate sample, stamped with elapsed workout seconds.
    private data class HrReading(val elapsed: Int, val hr: Double)
}

// ── Priority order used to sort events ──────────────────────────────────

val EVENT_PRIORITY = listOf(
    EventType.SILENCE_CEILING,
    EventType.SEGMENT_TRANSITION,
    EventType.PACE_DRIFT_OFF,
    EventType.PACE_DRIFT_BACK,
    EventType.PACE_SURGE,
    EventType.HR_ANOMALY,
    EventType.HR_DRIFT,
    EventType.MILESTONE_HALFWAY,
    EventType.MILESTONE_FINAL_STRETCH,
    EventType.MILESTONE_PERSONAL_FIRST,
    EventType.WORKOUT_START_GREETING,
)
