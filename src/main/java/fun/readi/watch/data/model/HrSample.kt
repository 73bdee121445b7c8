/*
 * Serializable heart-rate reading in bpm, paired with whole elapsed seconds.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HrSample(
    val elapsedSeconds: Int,
    val bpm: Int,
)
