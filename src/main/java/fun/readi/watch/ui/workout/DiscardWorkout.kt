/*
 * Discards an unfinished workout: stops the service's providers, deletes the saved workout state
 * and GPS buffer in one data store edit, then runs the callback.
 */
package `fun`.readi.watch.ui.workout

import android.content.Context
import androidx.datastore.preferences.core.edit
import `fun`.readi.watch.data.WorkoutDataKeys
import `fun`.readi.watch.data.workoutDataStore
import `fun`.readi.watch.service.WorkoutForegroundService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun discardWorkout(
  service: WorkoutForegroundService,
  context: Context,
  onWorkoutDiscarded: () -> Unit,
) {
  service.shutdownProviders()
  context.workoutDataStore.edit { prefs ->
    prefs.remove(WorkoutDataKeys.WORKOUT_STATE_KEY)
    prefs.remove(WorkoutDataKeys.GPS_BUFFER_KEY)
  }
  // The callback runs on the main dispatcher whatever dispatcher the caller used.
  withContext(Dispatchers.Main) {
    onWorkoutDiscarded()
  }
}
