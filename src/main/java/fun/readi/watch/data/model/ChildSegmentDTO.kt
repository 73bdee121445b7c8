/*
 * Holds one child segment's type, label and optional distance, duration and pace limits for
 * kotlinx serialization.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoded input may omit any key.
 */
@Serializable
data class ChildSegmentDTO(
  val type: String = "",
  val label: String = "",
  val distanceKm: Double? = null,
  val durationMinutes: Double? = null,
  val targetPace: String? = null,
  val targetPaceMax: String? = null,
)
