/*
 * Stores landmark commentary settings and a separate dirty flag in workoutDataStore. The flow
 * turns stored keys into LandmarkCommentaryPrefs, and a missing key falls back to enabled true and
 * sports-only false. Loading takes the flow's first value. Each writer changes its keys in one
 * edit.
 */
package `fun`.readi.watch.data

import android.content.Context
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.edit
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

fun Context.landmarkCommentaryPrefsFlow(): Flow<LandmarkCommentaryPrefs> =
    workoutDataStore.data
        .catch { e ->
            if (e is IOException) {
                // An IOException on read emits empty preferences, so the map below yields the
                // defaults instead of ending the flow.
                emit(emptyPreferences())
            } else {
                // Any other error is rethrown to the collector.
                throw e
            }
        }
        .map { prefs ->
            LandmarkCommentaryPrefs(
                enabled = prefs[WorkoutDataKeys.LANDMARK_COMMENTARY_ENABLED_KEY] ?: true,
                onlySportsRelated = prefs[WorkoutDataKeys.LANDMARK_COMMENTARY_ONLY_SPORTS_KEY] ?: false,
            )
        }

suspend fun Context.loadLandmarkCommentaryPrefs(): LandmarkCommentaryPrefs =
    landmarkCommentaryPrefsFlow().first()

/**
 * Both fields are written in one edit, so readers never see one updated without the other.
 */
suspend fun Context.saveLandmarkCommentaryPrefs(value: LandmarkCommentaryPrefs) {
    workoutDataStore.edit { prefs ->
        prefs[WorkoutDataKeys.LANDMARK_COMMENTARY_ENABLED_KEY] = value.enabled
        prefs[WorkoutDataKeys.LANDMARK_COMMENTARY_ONLY_SPORTS_KEY] = value.onlySportsRelated
    }
}

/** Reads the stored landmark commentary dirty flag; false when it was never set. */
suspend fun Context.isLandmarkCommentaryDirty(): Boolean =
    workoutDataStore.data.map { prefs ->
        prefs[WorkoutDataKeys.LANDMARK_COMMENTARY_DIRTY_KEY] ?: false
    }.first()

/**
 * This flag is kept apart from the prefs, and saving prefs leaves it unchanged.
 */
suspend fun Context.setLandmarkCommentaryDirty(dirty: Boolean) {
    workoutDataStore.edit { prefs ->
        prefs[WorkoutDataKeys.LANDMARK_COMMENTARY_DIRTY_KEY] = dirty
    }
}
