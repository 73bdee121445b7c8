package `fun`.readi.watch.service

import android.os.SystemClock
import android.util.Log

import `fun`.readi.watch.data.model.CoachingSnapshot
import `fun`.readi.watch.data.model.CoachingTrigger
import `fun`.readi.watch.data.model.CoachingTriggerDetail
import `fun`.readi.watch.data.model.InsightData
import `fun`.readi.watch.data.model.TopicCoveredEntry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Orchestrates AI insight requests based on a combination of clock rules and event triggers.
 *
 * Two entry points:
 *  - [onGpsTick] - called on every GPS status update. Runs the trigger detector and
 *    fires an insight when [decideFire] says so.
 *  - [requestImmediateInsight] - direct on-demand request.
 *    Still subject to the in-flight guard but bypasses clock rules.
 */
internal class AiInsightOrchestrator(
    /** Returns the current snapshot for the AI prompt. */
    private val getSnapshot: () -> CoachingSnapshot,
    /** Returns GPS context for the current tick. */
    private val getTick: () -> GpsTick,
    /** Suspending call to the AI insight endpoint; returns null if the request fails. */
    private val sendInsightRequest: suspend (CoachingSnapshot) -> InsightData?,
    /** Called after a successful AI response. */
    private val onInsight: (InsightData) -> Unit,
    private val minSilenceSeconds: Long,
    private val maxSilenceSeconds: Long,
    private val detector: CoachingEventDetector,
    private val scope: CoroutineScope,
    /** Injectable clock - defaults to [SystemClock.elapsedRealtime]. */
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    /** Optional supplier of [TopicCoveredEntry] list. */
    private val getTopicsCovered: () -> List<TopicCoveredEntry> = { emptyList() },
) {

    // Read on the GPS-tick thread and written from the launched coroutine, so writes must be
    // visible across threads.
    @Volatile
    private var isPending = false

    /** `true` while an insight request is in flight. */
    val isRequestPending: Boolean
        get() = isPending

    /** `true` when no request is in-flight and the orchestrator is neither stopped nor paused. */
    val canRequestImmediate: Boolean
        get() = !isPending && !isStopped && !isPaused

    /**
     * [clock] time of the last successful insight delivery.
     */
    var lastInsightTimeMs = 0L
        private set

    private var isPaused = false
    @Volatile private var isStopped = false
    private var pendingSince = 0L
    // Tick seconds of the last launched request, whether or not it succeeded; decideFire measures
    // silence from here. Starts at 0, the start of the workout.
    private var lastRequestElapsed = 0L
    // Counts launched requests, so a request that outlived the pending timeout knows it is stale.
    @Volatile private var requestCount = 0

    /**
     * Called on every GPS status update. Runs the trigger detector and fires an insight
     * request when appropriate. No-op when the orchestrator is stopped or paused.
     */
    fun onGpsTick(elapsedSeconds: Long) {
        if (isPaused || isStopped) return

        // Guard: if pending has been true for >PENDING_TIMEOUT_MS without a response,
        // something went wrong - reset so we don't permanently stall.
        if (isPending && clock() - pendingSince > PENDING_TIMEOUT_MS) {
            // This does not cancel the old coroutine; once a newer request is launched, the old
            // one's result and its end no longer count.
            isPending = false
        }
        // Returning here also skips detector.processTick, so the detector does not see ticks while
        // a request is in flight.
        if (isPending) return

        // A failing tick supplier drops this tick without feeding the detector.
        val tick = try { getTick() } catch (e: Exception) { return }
        val events = detector.processTick(tick)
        val decision = decideFire(
            tick.elapsedSeconds,
            lastRequestElapsed,
            minSilenceSeconds,
            maxSilenceSeconds,
            events,
            tick.distanceMeters,
        )
        if (decision is FireDecision.DoNotFire) return
        // Relies on decideFire returning only DoNotFire or Fire; any other subtype would throw
        // here.
        val fire = decision as FireDecision.Fire
        fireInsightRequest(tick.elapsedSeconds.toLong(), fire.trigger, fire.secondaryEvents)
    }

    /**
     * Fires an on-demand insight request, bypassing the clock rules. Still respects the
     * in-flight guard. Returns `true` when a request was launched, `false` when skipped.
     *
     * The trigger is chosen from detector events if any fire on this tick; otherwise it
     * falls back to [EventType.SILENCE_CEILING] so the snapshot always carries a
     * valid trigger.
     */
    fun requestImmediateInsight(): Boolean {
        if (isPending || isStopped || isPaused) return false
        val tick = try { getTick() } catch (e: Exception) { return false }
        // Run the detector so its rolling state stays current.
        val events = detector.processTick(tick)
        val primary: CoachingEvent
        val secondary: List<CoachingEvent>
        if (events.isNotEmpty()) {
            // The detector's event order decides which event becomes the primary trigger.
            primary = events[0]
            secondary = events.drop(1)
        } else {
            primary = CoachingEvent(
                type = EventType.SILENCE_CEILING,
                severity = Severity.MEDIUM,
                detail = EventDetail(distanceAtEvent = tick.distanceMeters),
            )
            secondary = emptyList()
        }
        fireInsightRequest(tick.elapsedSeconds.toLong(), primary, secondary)
        return true
    }

    /** Pauses / resumes event processing. */
    fun setPaused(paused: Boolean) { isPaused = paused }

    /**
     * Marks the orchestrator as permanently stopped and clears any pending
     * state. Any in-flight coroutine will check [isStopped] before updating fields, so it
     * won't mutate state after this returns.
     */
    fun stop() {
        isStopped = true
        isPending = false
    }

    private fun fireInsightRequest(
        elapsedSeconds: Long,
        primary: CoachingEvent,
        secondary: List<CoachingEvent>,
    ) {
        // Set before launching so a tick arriving before the coroutine runs already sees the
        // request as pending.
        isPending = true
        pendingSince = clock()
        lastRequestElapsed = elapsedSeconds
        val request = ++requestCount
        scope.launch {
            try {
                // The snapshot is read when the coroutine runs, not when the tick fired.
                val base = getSnapshot()
                val trigger = primary.toTrigger()
                // Empty lists become null so the snapshot omits them instead of sending them
                // empty.
                val secondaryTriggers = if (secondary.isNotEmpty()) secondary.map { it.toTrigger() } else null
                val topics = getTopicsCovered().takeIf { it.isNotEmpty() }
                val snapshot = base.copy(
                    trigger = trigger,
                    secondaryEvents = secondaryTriggers,
                    topicsCovered = topics,
                )
                val insight = sendInsightRequest(snapshot)
                // A null response leaves lastInsightTimeMs unchanged. After stop() or a newer
                // request the result is dropped.
                if (insight != null && !isStopped && request == requestCount) {
                    lastInsightTimeMs = clock()
                    onInsight(insight)
                }
            } catch (e: Exception) {
                Log.d(TAG, "AI insight request failed: ${e.message}")
            } finally {
                // After stop(), the flag stays as stop() left it, and a newer request keeps it.
                if (!isStopped && request == requestCount) isPending = false
            }
        }
    }

    companion object {
        private const val TAG = "AiOrchestrator"
        /** How long to wait before clearing a stuck [isPending] flag. */
        const val PENDING_TIMEOUT_MS = 15_000L
    }
}

// Mapping helpers

private fun CoachingEvent.toTrigger(): CoachingTrigger = CoachingTrigger(
    type = type.toSerialName(),
    severity = severity.toSerialName(),
    detail = detail?.let {
        CoachingTriggerDetail(
            deviationSeconds = it.deviationSeconds,
            hrDelta = it.hrDelta,
            segmentLabelFrom = it.segmentLabelFrom,
            segmentLabelTo = it.segmentLabelTo,
            distanceAtEvent = it.distanceAtEvent,
        )
    },
)

/**
 * These strings go into the request snapshot. The exhaustive when forces a case for every new
 * EventType.
 */
private fun EventType.toSerialName(): String = when (this) {
    EventType.SEGMENT_TRANSITION -> "segment_transition"
    EventType.PACE_DRIFT_OFF -> "pace_drift_off"
    EventType.PACE_DRIFT_BACK -> "pace_drift_back"
    EventType.PACE_SURGE -> "pace_surge"
    EventType.HR_ANOMALY -> "hr_anomaly"
    EventType.HR_DRIFT -> "hr_drift"
    EventType.MILESTONE_HALFWAY -> "milestone_halfway"
    EventType.MILESTONE_FINAL_STRETCH -> "milestone_final_stretch"
    EventType.MILESTONE_PERSONAL_FIRST -> "milestone_personal_first"
    EventType.SILENCE_CEILING -> "silence_ceiling"
    EventType.WORKOUT_START_GREETING -> "workout_start_greeting"
}

private fun Severity.toSerialName(): String = when (this) {
    Severity.LOW -> "low"
    Severity.MEDIUM -> "medium"
    Severity.HIGH -> "high"
}
