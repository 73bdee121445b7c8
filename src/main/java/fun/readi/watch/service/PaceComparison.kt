/*
 * Result of comparePaceToTarget: a status, the deviation in seconds per km and a 0–100 adherence
 * score.
 */
package `fun`.readi.watch.service

data class PaceComparison(
    val status: String,
    val deviationSeconds: Double,
    val adherenceScore: Int,
)
