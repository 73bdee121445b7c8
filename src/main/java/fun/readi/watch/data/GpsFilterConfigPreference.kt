/*
 * Maps sport strings to canonical sports and persists per-sport GPS speed caps in the workout
 * DataStore. Reads go through one flow, which turns unreadable storage or any cap below a
 * per-sport floor into the default. loadGpsSpeedCaps takes only the current value from that flow,
 * and saveGpsSpeedCaps writes all three caps unchecked.
 */
package `fun`.readi.watch.data

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Maps user-facing / mixed sport strings to [CanonicalSport].
 * Blank or unknown values fall back to [CanonicalSport.RUNNING].
 */
fun toCanonicalSport(raw: String?): CanonicalSport {
    if (raw.isNullOrBlank()) return CanonicalSport.RUNNING
    // Matching ignores case, so "bike" maps to CYCLING and "Swim" to SWIMMING, while an unmatched
    // value such as "RUN" falls through to RUNNING.
    return when (raw.uppercase()) {
        "CYCLING", "BIKE" -> CanonicalSport.CYCLING
        "SWIMMING", "SWIM" -> CanonicalSport.SWIMMING
        else -> CanonicalSport.RUNNING
    }
}

/**
 * Floors in km/h applied on read; for example, a stored cycling cap of 8 is below 10, so the
 * default cycling cap is used instead.
 */
private const val MIN_RUNNING_KMH_LOCAL = 5
private const val MIN_CYCLING_KMH_LOCAL = 10
private const val MIN_SWIMMING_KMH_LOCAL = 2

fun Context.gpsSpeedCapsFlow(): Flow<GpsSpeedCaps> =
    workoutDataStore.data
        .catch { e ->
            if (e is IOException) emit(emptyPreferences()) else throw e
        }
        .map { prefs ->
            val d = GpsSpeedCaps.default()
            GpsSpeedCaps(
                runningKmh = prefs[WorkoutDataKeys.GPS_SPEED_CAP_RUNNING_KMH]
                    ?.takeIf { it >= MIN_RUNNING_KMH_LOCAL }
                    ?: d.runningKmh,
                cyclingKmh = prefs[WorkoutDataKeys.GPS_SPEED_CAP_CYCLING_KMH]
                    ?.takeIf { it >= MIN_CYCLING_KMH_LOCAL }
                    ?: d.cyclingKmh,
                swimmingKmh = prefs[WorkoutDataKeys.GPS_SPEED_CAP_SWIMMING_KMH]
                    ?.takeIf { it >= MIN_SWIMMING_KMH_LOCAL }
                    ?: d.swimmingKmh,
            )
        }

suspend fun Context.loadGpsSpeedCaps(): GpsSpeedCaps = gpsSpeedCapsFlow().first()

suspend fun Context.saveGpsSpeedCaps(value: GpsSpeedCaps) {
    // Values are stored as given, and the floors only take effect when the caps are read back.
    workoutDataStore.edit { prefs ->
        prefs[WorkoutDataKeys.GPS_SPEED_CAP_RUNNING_KMH] = value.runningKmh
        prefs[WorkoutDataKeys.GPS_SPEED_CAP_CYCLING_KMH] = value.cyclingKmh
        prefs[WorkoutDataKeys.GPS_SPEED_CAP_SWIMMING_KMH] = value.swimmingKmh
    }
}
