/*
 * Each constant is serialized under its snake_case @SerialName instead of its Kotlin name, so
 * encoded data holds strings such as pace_drift_off.
 */
package `fun`.readi.watch.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Event types that can fire during a workout.
 */
@Serializable
enum class EventType {
    /**
     * Renaming a constant keeps its serialized string, but changing a SerialName stops data
     * written with the old string from decoding.
     */
    @SerialName("segment_transition") SEGMENT_TRANSITION,
    @SerialName("pace_drift_off") PACE_DRIFT_OFF,
    @SerialName("pace_drift_back") PACE_DRIFT_BACK,
    @SerialName("pace_surge") PACE_SURGE,
    @SerialName("hr_anomaly") HR_ANOMALY,
    @SerialName("hr_drift") HR_DRIFT,
    @SerialName("milestone_halfway") MILESTONE_HALFWAY,
    @SerialName("milestone_final_stretch") MILESTONE_FINAL_STRETCH,
    @SerialName("milestone_personal_first") MILESTONE_PERSONAL_FIRST,
    @SerialName("silence_ceiling") SILENCE_CEILING,
    /**
     * A newly added constant needs its own SerialName to keep the snake_case serialized form.
     */
    @SerialName("workout_start_greeting") WORKOUT_START_GREETING
}
