package `fun`.readi.watch.data.model

/**
 * A single coach message to display on the watch.
 */
data class CoachMessage(
  val message: String,
  val priority: String,
  val type: String,
  val source: String,
  val timestampMs: Long,
  val zoneId: String? = null,
  val triggerDistanceKm: Double? = null,
)
