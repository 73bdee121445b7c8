package `fun`.readi.watch.service

/**
 * Pure cadence selector — no Android dependencies. Encapsulates the fire/hold
 * decision for the silence-based cadence model.
 *
 * Rules:
 *   - elapsedSeconds - lastRequestElapsed >= maxSilenceSeconds → Fire(SILENCE_CEILING)
 *   - elapsedSeconds - lastRequestElapsed <  minSilenceSeconds → DoNotFire
 *   - otherwise → Fire with the first detector event, or DoNotFire when no candidate
 *
 * maxSilenceSeconds is presumed >= minSilenceSeconds; when equal, the first
 * branch fires (ceiling wins).
 */
internal fun decideFire(
    elapsedSeconds: Int,
    lastRequestElapsed: Long,
    minSilenceSeconds: Long,
    maxSilenceSeconds: Long,
    detectorEvents: List<CoachingEvent>,
    currentDistanceMeters: Double,
): FireDecision {
    val silence = elapsedSeconds - lastRequestElapsed
    if (silence >= maxSilenceSeconds) {
        return FireDecision.Fire(
            trigger = CoachingEvent(
                type = EventType.SILENCE_CEILING,
                severity = Severity.MEDIUM,
                detail = EventDetail(distanceAtEvent = currentDistanceMeters),
            ),
            secondaryEvents = detectorEvents.toList(),
        )
    }
    if (silence < minSilenceSeconds) return FireDecision.DoNotFire
    return if (detectorEvents.isNotEmpty()) {
        FireDecision.Fire(
            trigger = detectorEvents[0],
            secondaryEvents = detectorEvents.drop(1),
        )
    } else {
        FireDecision.DoNotFire
    }
}
