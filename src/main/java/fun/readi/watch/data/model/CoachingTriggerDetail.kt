package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

/**
 * What happened at the moment a coaching event fired. All fields are
 * optional and default to null, so only the relevant ones need to be set.
 */
@Serializable
data class CoachingTriggerDetail(
    val deviationSeconds: Double? = null,
    val hrDelta: Int? = null,
    val segmentLabelFrom: String? = null,
    val segmentLabelTo: String? = null,
    val distanceAtEvent: Double? = null,
)
