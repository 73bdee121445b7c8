package `fun`.readi.watch.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import `fun`.readi.watch.data.model.HrZoneRange
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persistent cache of the user's HR zone thresholds, stored as a JSON-serialised list
 * under a workout-scoped DataStore key.
 */
private val hrZonesJson = Json { ignoreUnknownKeys = true }

/** Returns the cached HR zones, or null if none were saved or they can't be decoded. */
suspend fun Context.loadCachedHrZones(): List<HrZoneRange>? {
    val prefs = workoutDataStore.data.first()
    val raw = prefs[WorkoutDataKeys.HR_ZONES_CACHE_KEY] ?: return null
    // JSON that is corrupt or doesn't match the model yields null, the same as no cache. Unknown
    // fields are ignored, so payloads that carry extra fields still decode.
    return runCatching {
        hrZonesJson.decodeFromString(
            ListSerializer(HrZoneRange.serializer()),
            raw,
        )
    }.getOrNull()
}

/** Overwrite the cached HR zones with the given list. */
suspend fun Context.saveCachedHrZones(zones: List<HrZoneRange>) {
    val serialized = hrZonesJson.encodeToString(
        ListSerializer(HrZoneRange.serializer()),
        zones,
    )
    // Replaces the whole list. An empty list is stored as "[]" and loads back as empty, not null.
    workoutDataStore.edit { prefs ->
        prefs[WorkoutDataKeys.HR_ZONES_CACHE_KEY] = serialized
    }
}
