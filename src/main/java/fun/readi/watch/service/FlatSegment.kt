package `fun`.readi.watch.service

// ── Segment flattening ────────────────────────────────────────────────────────

data class FlatSegment(
    val type: String,           // segment type
    val label: String,          // display label
    val distanceKm: Double?,    // distance goal, if applicable
    val durationMinutes: Double?, // duration goal, if applicable
    val targetPace: String?,    // formatted pace, lower bound
    val targetPaceMax: String?, // formatted pace, upper bound
    val targetHrZone: Int?,     // target HR zone, if any
    val repIndex: Int?,         // rep number, if applicable
    val isRecovery: Boolean,    // true for recovery segments
    val instructions: String?,  // coach text
)
