package `fun`.readi.watch.service

import kotlinx.serialization.Serializable

/** A coaching event with its type, severity and optional detail. */
@Serializable
data class CoachingEvent(
    val type: EventType,
    val severity: Severity,
    val detail: EventDetail? = null,
)
