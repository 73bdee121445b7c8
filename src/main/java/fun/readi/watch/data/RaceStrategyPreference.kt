package `fun`.readi.watch.data

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * JSON for the race-strategy cache. `ignoreUnknownKeys` so additional
 * fields in the stored blob decode cleanly.
 */
private val raceStrategyJson = Json {
    ignoreUnknownKeys = true
}

/**
 * Observe the full race-strategy cache. IO errors on read fall back to
 * empty preferences, and decode failures fail-soft to an empty map.
 *
 * Keyed by `training_session_id`.
 */
fun Context.raceStrategyCacheFlow(): Flow<Map<String, RaceStrategyCache>> =
    workoutDataStore.data
        .catch { exception ->
            if (exception is IOException) emit(emptyPreferences()) else throw exception
        }
        .map { prefs ->
            val blob = prefs[WorkoutDataKeys.RACE_STRATEGY_CACHE_KEY]
            // No blob means nothing has been saved yet, so observers get an empty cache.
            if (blob == null) {
                emptyMap()
            } else {
                // A blob that no longer decodes yields an empty map instead of failing the flow.
                // The next save overwrites it.
                runCatching {
                    raceStrategyJson.decodeFromString(
                        MapSerializer(String.serializer(), RaceStrategyCache.serializer()),
                        blob,
                    )
                }.getOrDefault(emptyMap())
            }
        }

/** One-shot read of the lot. */
suspend fun Context.loadRaceStrategyCache(): Map<String, RaceStrategyCache> =
    raceStrategyCacheFlow().first()

/**
 * Replace the entire cache with [value]; nothing is merged with the
 * previously stored entries.
 */
suspend fun Context.saveRaceStrategyCache(value: Map<String, RaceStrategyCache>) {
    // Encode before editing, so a serialization failure throws before anything is written and the
    // stored cache stays as it was.
    val encoded = raceStrategyJson.encodeToString(
        MapSerializer(String.serializer(), RaceStrategyCache.serializer()),
        value,
    )
    // The whole map lives under one key, so readers see either the old map or the new one, never a
    // mix.
    workoutDataStore.edit { prefs ->
        prefs[WorkoutDataKeys.RACE_STRATEGY_CACHE_KEY] = encoded
    }
}

/**
 * Lookup the cached strategy for [trainingSessionId], or null when the
 * id isn't in the cache.
 */
suspend fun Context.lookupRaceStrategyForSession(trainingSessionId: String): RaceStrategyCache? =
    loadRaceStrategyCache()[trainingSessionId]

/**
 * Distance before a zone at which its cue is spoken, as last pulled from the server;
 * [DEFAULT_ZONE_LEAD_DISTANCE_METERS] until then.
 */
suspend fun loadRaceStrategyLeadMeters(context: Context): Int =
    context.workoutDataStore.data
        .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
        .map { prefs -> prefs[WorkoutDataKeys.RACE_STRATEGY_LEAD_METERS_KEY] ?: DEFAULT_ZONE_LEAD_DISTANCE_METERS }
        .first()

suspend fun saveRaceStrategyLeadMeters(context: Context, meters: Int) {
    context.workoutDataStore.edit { prefs ->
        prefs[WorkoutDataKeys.RACE_STRATEGY_LEAD_METERS_KEY] = meters
    }
}
