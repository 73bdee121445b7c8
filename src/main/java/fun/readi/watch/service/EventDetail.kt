/*
 * Carries optional per-event measurements as a serializable value; because every field defaults to
 * null, input that omits any field still decodes.
 */
package `fun`.readi.watch.service

import kotlinx.serialization.Serializable

@Serializable
data class EventDetail(
    val deviationSeconds: Double? = null,
    val hrDelta: Int? = null,
    val segmentLabelFrom: String? = null,
    val segmentLabelTo: String? = null,
    val distanceAtEvent: Double? = null,
)
