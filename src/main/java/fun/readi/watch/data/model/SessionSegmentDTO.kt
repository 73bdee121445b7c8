/*
 * Describes one ordered segment of a session for kotlinx serialization; every property has a
 * default, so absent keys decode to zero, empty text or null, and nested steps sit in children.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer matches properties by name, so renaming one changes the expected key.
 */
@Serializable
data class SessionSegmentDTO(
    val order: Int = 0,
    val type: String = "",
    val label: String = "",
    val description: String = "",
    val targetDistanceKm: Double? = null,
    val durationMinutes: Double? = null,
    val targetPace: String = "",
    val targetPaceMax: String? = null,
    val targetHrZone: Int? = null,
    val instructions: String = "",
    val repCount: Int? = null,
    val children: List<ChildSegmentDTO>? = null,
    val skipLastRest: Boolean? = null,
    val repDistanceKm: Double? = null,
    val repDurationMinutes: Double? = null,
    val recoveryDistanceKm: Double? = null,
    val recoveryDurationMinutes: Double? = null
)
