package `fun`.readi.watch.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.io.IOException

/** Reactive read of the currently-persisted HR accuracy filter. */
fun Context.hrAccuracyFilterFlow(): Flow<HrAccuracyFilter> =
    workoutDataStore.data
        .catch { e ->
            if (e is IOException) emit(emptyPreferences()) else throw e
        }
        .map { prefs ->
            HrAccuracyFilter.fromStoredName(prefs[WorkoutDataKeys.HR_ACCURACY_FILTER_KEY])
        }

/** One-shot load of the persisted HR accuracy filter. */
suspend fun Context.loadHrAccuracyFilter(): HrAccuracyFilter =
    hrAccuracyFilterFlow().first()

/** Persist the chosen HR accuracy filter. */
suspend fun Context.saveHrAccuracyFilter(value: HrAccuracyFilter) {
    // Stores the enum constant's name, so renaming a HrAccuracyFilter constant changes the key
    // that later reads look up. The edit applies atomically, and the flow above then emits the new
    // value.
    workoutDataStore.edit { prefs ->
        prefs[WorkoutDataKeys.HR_ACCURACY_FILTER_KEY] = value.name
    }
}
