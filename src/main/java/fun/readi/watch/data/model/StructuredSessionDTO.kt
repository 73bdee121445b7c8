/*
 * Holds one session record for kotlinx.serialization; only id must be present in the input,
 * because every other property has a default that is used when its key is missing.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * coachNotes stays a raw JsonElement, so its contents are not checked when the record is decoded.
 */
@Serializable
data class StructuredSessionDTO(
    val id: String,
    val plannedDate: String = "",
    val weekIndex: Int = 0,
    val dayIndex: Int = 0,
    val title: String = "",
    val type: String = "",
    val distanceKm: Double = 0.0,
    val notes: String? = null,
    val linkedWorkoutCount: Int = 0,
    val segments: List<SessionSegmentDTO> = emptyList(),
    val hasCoachNotes: Boolean = false,
    val coachNotes: JsonElement? = null,
)
