package `fun`.readi.watch.service

/**
 * A completed segment with actual results.
 */
data class CompletedSegment(
    val segment: FlatSegment,
    val actualDistanceMeters: Double,
    val actualDurationSeconds: Long,
)
