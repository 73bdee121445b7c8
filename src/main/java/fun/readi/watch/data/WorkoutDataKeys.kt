package `fun`.readi.watch.data

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Keys of the workout DataStore ([workoutDataStore]).
 */
object WorkoutDataKeys {
    /** The running workout, a JSON-encoded WorkoutState. */
    val WORKOUT_STATE_KEY = stringPreferencesKey("workout_state")

    /** The buffered GPS track, a JSON list of GpsTrackPoint. */
    val GPS_BUFFER_KEY = stringPreferencesKey("gps_buffer")

    val GPS_SPEED_CAP_RUNNING_KMH = intPreferencesKey("gps_speed_cap_running_kmh")
    val GPS_SPEED_CAP_CYCLING_KMH = intPreferencesKey("gps_speed_cap_cycling_kmh")
    val GPS_SPEED_CAP_SWIMMING_KMH = intPreferencesKey("gps_speed_cap_swimming_kmh")

    /** The data grid's six field names, a JSON list. */
    val GRID_CONFIG_KEY = stringPreferencesKey("grid_config")

    val HR_ACCURACY_FILTER_KEY = stringPreferencesKey("hr_accuracy_filter")

    /** The HR zones last received with a session context, a JSON list of HrZoneRange. */
    val HR_ZONES_CACHE_KEY = stringPreferencesKey("hr_zones_cache")

    val KEEP_SCREEN_ON_KEY = booleanPreferencesKey("keep_screen_on")

    val LANDMARK_COMMENTARY_ENABLED_KEY = booleanPreferencesKey("landmark_commentary_enabled")
    val LANDMARK_COMMENTARY_ONLY_SPORTS_KEY = booleanPreferencesKey("landmark_commentary_only_sports")
    val LANDMARK_COMMENTARY_DIRTY_KEY = booleanPreferencesKey("landmark_commentary_dirty")

    /** The paired BLE heart-rate strap, a JSON-encoded PairedHrDevice. */
    val PAIRED_HR_DEVICE_KEY = stringPreferencesKey("paired_hr_device")

    /** The race-strategy cache, a JSON map keyed by training session id. */
    val RACE_STRATEGY_CACHE_KEY = stringPreferencesKey("race_strategy_cache")

    val RACE_STRATEGY_LEAD_METERS_KEY = intPreferencesKey("race_strategy_lead_meters")
}
