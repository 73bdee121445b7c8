package `fun`.readi.watch.data

/**
 * Canonical sport identifiers.
 */
enum class CanonicalSport {
    /**
     * RUNNING also covers blank or unrecognised sport strings passed to toCanonicalSport.
     */
    RUNNING,
    CYCLING,
    SWIMMING,
}
