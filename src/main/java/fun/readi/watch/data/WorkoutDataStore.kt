/*
 * Provides a single preferences DataStore, stored under the name workout_data, reachable from any
 * Context.
 */
package `fun`.readi.watch.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.workoutDataStore: DataStore<Preferences> by preferencesDataStore(name = "workout_data")
