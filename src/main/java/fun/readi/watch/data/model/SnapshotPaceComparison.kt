package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

/**
 * Pace comparison result for a snapshot.
 *
 * @property status Comparison status.
 * @property deviationSeconds Time deviation in seconds.
 * @property adherenceScore Score indicating how closely the pace matches.
 */
@Serializable
data class SnapshotPaceComparison(
    val status: String,
    val deviationSeconds: Double,
    val adherenceScore: Int
)
