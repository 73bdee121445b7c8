/*
 * Persists the keep-screen-on flag by applying KeepScreenOnPreference inside one atomic data store
 * edit.
 */
package `fun`.readi.watch.ui.workout

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.edit
import `fun`.readi.watch.data.workoutDataStore

suspend fun saveKeepScreenOn(context: Context, keepScreenOn: MutableState<Boolean>) {
  context.workoutDataStore.edit { KeepScreenOnPreference(keepScreenOn)(it) }
}
