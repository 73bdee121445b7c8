/*
 * Stores the six-field workout data grid as a JSON list of DataField names in the workout
 * DataStore, and reads it back as a Flow that falls back to DEFAULT_GRID when the entry is
 * missing, unparseable or not exactly six names.
 */
package `fun`.readi.watch.ui.workout

import android.content.Context
import androidx.datastore.preferences.core.edit
import `fun`.readi.watch.data.WorkoutDataKeys
import `fun`.readi.watch.data.workoutDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

val DEFAULT_GRID = listOf(
    DataField.DISTANCE, DataField.TIMER, DataField.TIME_OF_DAY,
    DataField.PACE, DataField.AVG_PACE, DataField.HR,
)

fun Context.loadGridConfig(): Flow<List<DataField>> =
    workoutDataStore.data.map { prefs ->
        val raw = prefs[WorkoutDataKeys.GRID_CONFIG_KEY] ?: return@map DEFAULT_GRID
        try {
            val names = Json.decodeFromString<List<String>>(raw)
            if (names.size != 6) return@map DEFAULT_GRID
            // valueOf throws on an unknown name, which the catch below turns into DEFAULT_GRID.
            names.map { DataField.valueOf(it) }
        } catch (e: Exception) {
            DEFAULT_GRID
        }
    }

suspend fun Context.saveGridConfig(fields: List<DataField>) {
    workoutDataStore.edit { prefs ->
        prefs[WorkoutDataKeys.GRID_CONFIG_KEY] =
            Json.encodeToString(fields.map { it.name })
    }
}
