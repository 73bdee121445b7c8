/*
 * Serializable coaching timing settings in seconds; each field defaults to null when omitted.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CoachingConfig(
    val insightIntervalSeconds: Int? = null,
    val maxSilenceSeconds: Int? = null,
)
