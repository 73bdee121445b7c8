/*
 * Serializable wrapper holding a list of HrSample values as its only field.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HrTrack(
    val samples: List<HrSample>,
)
