package `fun`.readi.watch.service

// ── Fire decision ─────────────────────────────────────────────────────────────

sealed class FireDecision {
    /**
     * Carries the event chosen to fire and any others shown together with it; the secondary list
     * may be empty.
     */
    data class Fire(
        val trigger: CoachingEvent,
        /**
         * Additional events that co-occur with [trigger] and should be surfaced together.
         */
        val secondaryEvents: List<CoachingEvent>,
    ) : FireDecision()
    /**
     * Nothing should be surfaced; it carries no events.
     */
    data object DoNotFire : FireDecision()
}
