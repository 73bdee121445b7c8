package `fun`.readi.watch.service

import android.os.SystemClock

/**
 * State machine for GPS reconnect watchdog logic.
 *
 * All timing is controlled via [now] for unit-test injection — pass a custom
 * lambda that returns a deterministic value. Defaults to [SystemClock.elapsedRealtime].
 *
 * ## Normal operation
 * | Scenario                              | Method called              | Expected return |
 * |---------------------------------------|----------------------------|-----------------|
 * | Silence > SILENCE_MS, no recent attempt | shouldAutoRestart()      | true            |
 * | Silence > SILENCE_MS, attempt inside COOLDOWN_MS | shouldAutoRestart() | false      |
 * | Silence < SILENCE_MS                  | shouldAutoRestart()        | false           |
 * | 5+ failed cycles                      | shouldAutoRestart()        | true at BACKOFF_MS cooldown |
 * | onSampleArrived after failures        | —                          | resets to COOLDOWN_MS |
 * | Paused                                | shouldAutoRestart()        | false           |
 * | Just resumed (< SILENCE_MS ago)       | shouldAutoRestart()        | false           |
 * | Manual restart within MANUAL_DEBOUNCE | shouldManualRestart()      | false           |
 * | Manual restart past debounce          | shouldManualRestart()      | true            |
 * | Manual restart fired                  | recordManualRestart()      | (records time)  |
 *
 * ## Thread safety
 * Not thread-safe. All mutable fields ([consecutiveFailedRestarts], [cooldownMs],
 * [lastReconnectAttemptMs], [lastManualReconnectMs]) must be accessed from the
 * same thread.
 */
class GpsReconnectWatchdog(private val now: () -> Long = { SystemClock.elapsedRealtime() }) {

    // ── Mutable state ─────────────────────────────────────────────────────────

    var consecutiveFailedRestarts: Int = 0
        private set

    var cooldownMs: Long = COOLDOWN_MS
        private set

    var lastReconnectAttemptMs: Long = 0L
        private set

    var lastManualReconnectMs: Long = 0L
        private set

    // ── Auto-restart ──────────────────────────────────────────────────────────

    /**
     * Returns `true` if GPS silence exceeds [SILENCE_MS], it has been at least
     * [cooldownMs] since last reconnect attempt, and we were not recently resumed.
     */
    fun shouldAutoRestart(
        isPaused: Boolean,
        lastSampleMs: Long,
        lastResumedMs: Long = 0L,
    ): Boolean {
        // A non-positive lastSampleMs means no sample has arrived yet, so there is never an
        // auto-restart before the first fix.
        if (isPaused || lastSampleMs <= 0L) return false
        val t = now()
        if (t - lastSampleMs < SILENCE_MS) return false           // not silent enough
        // lastReconnectAttemptMs starts at 0, so the first attempt is measured against
        // boot-relative time and is not held back by the cooldown.
        if (t - lastReconnectAttemptMs < cooldownMs) return false // cooldown active
        // Don't auto-restart if we just resumed from a pause (< SILENCE_MS ago)
        if (lastResumedMs > 0L && t - lastResumedMs < SILENCE_MS) return false
        return true
    }

    /** Call immediately after initiating an automatic GPS restart. */
    fun recordAutoRestart() {
        lastReconnectAttemptMs = now()
        // Each auto-restart counts as failed until onSampleArrived or a manual restart clears it.
        // On the fifth attempt in a row, the cooldown rises from 30 s to 120 s.
        consecutiveFailedRestarts++
        // After 5 consecutive failed auto-restarts, back off to BACKOFF_MS
        if (consecutiveFailedRestarts >= FAIL_BACKOFF_THRESHOLD) {
            cooldownMs = BACKOFF_MS
        }
    }

    // ── Manual restart ────────────────────────────────────────────────────────

    /**
     * Returns `true` if the manual-restart debounce window ([MANUAL_DEBOUNCE_MS])
     * has elapsed since the last manual restart. Use to suppress double-taps.
     */
    fun shouldManualRestart(): Boolean =
        now() - lastManualReconnectMs >= MANUAL_DEBOUNCE_MS

    /**
     * Call immediately after initiating a manual GPS restart.
     *
     * Also resets [consecutiveFailedRestarts] and [cooldownMs] so that a user-
     * initiated restart clears any accumulated backoff state.  Without this reset,
     * a watchdog that previously hit [BACKOFF_MS] would still be rate-limited when
     * the user intentionally triggers a fresh restart.
     */
    fun recordManualRestart() {
        val t = now()
        lastManualReconnectMs = t
        // Sharing the timestamp makes the next auto-restart wait a full cooldown after a manual
        // one.
        lastReconnectAttemptMs = t  // suppress superimposed auto-restart
        consecutiveFailedRestarts = 0
        cooldownMs = COOLDOWN_MS    // user restart resets backoff schedule
    }

    // ── Sample arrived ────────────────────────────────────────────────────────

    /**
     * Call when any GPS sample is received. Resets the failed-restart counter
     * and cooldown back to [COOLDOWN_MS].
     */
    fun onSampleArrived() {
        // The guard is cheap on every sample. cooldownMs only differs from COOLDOWN_MS once
        // failures have reached the threshold, so skipping the reset at zero failures loses
        // nothing.
        if (consecutiveFailedRestarts > 0) {
            consecutiveFailedRestarts = 0
            cooldownMs = COOLDOWN_MS
        }
    }

    companion object {
        const val SILENCE_MS = 30_000L
        const val COOLDOWN_MS = 30_000L
        const val BACKOFF_MS = 120_000L
        const val FAIL_BACKOFF_THRESHOLD = 5
        const val MANUAL_DEBOUNCE_MS = 2_000L
        const val TICK_MS = 5_000L
    }
}
