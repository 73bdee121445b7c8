package `fun`.readi.watch.service

/** GPS signal state. */
enum class GpsStatus {
    /** Waiting for a usable fix. */
    ACQUIRING,

    /** A usable fix is available. */
    LOCKED,

    /** Location is not available. */
    UNAVAILABLE,
}
