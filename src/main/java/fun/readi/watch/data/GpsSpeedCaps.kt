package `fun`.readi.watch.data

/**
 * Per-sport GPS speed caps (km/h).
 *
 * Values can be re-loaded from the server and persisted via
 * `saveGpsSpeedCaps`.
 *
 * Defaults:
 *  - RUNNING 25 km/h
 *  - CYCLING 80 km/h
 *  - SWIMMING 10 km/h
 *
 * Values are stored in km/h as `Int`; [capMps] converts to m/s.
 */
data class GpsSpeedCaps(
    val runningKmh: Int,
    val cyclingKmh: Int,
    val swimmingKmh: Int,
) {
    /** Returns the cap for [sport] in m/s. */
    fun capMps(sport: CanonicalSport): Float = when (sport) {
        // km/h ÷ 3.6 gives m/s, e.g. 25 km/h ≈ 6.94 m/s.
        CanonicalSport.RUNNING  -> runningKmh  / 3.6f
        CanonicalSport.CYCLING  -> cyclingKmh  / 3.6f
        CanonicalSport.SWIMMING -> swimmingKmh / 3.6f
    }

    companion object {
        /**
         * Each default lies inside its sanity range in the remote sync.
         */
        fun default(): GpsSpeedCaps = GpsSpeedCaps(
            runningKmh  = 25,
            cyclingKmh  = 80,
            swimmingKmh = 10,
        )
    }
}
