package `fun`.readi.watch.ui.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.edit
import `fun`.readi.watch.ReadiWatchApp
import `fun`.readi.watch.data.WorkoutDataKeys
import `fun`.readi.watch.data.workoutDataStore
import `fun`.readi.watch.data.model.LiveCoachCompleteRequest
import `fun`.readi.watch.ui.summary.SaveState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Makes one attempt to save the completed Live Coach workout to the API.
 * On success: sends the workouts queued offline earlier and clears the DataStore workout state.
 * Otherwise the request body is queued offline.
 */
internal suspend fun saveLiveCoachComplete(
    json: Json,
    request: LiveCoachCompleteRequest,
    saveState: MutableState<SaveState>,
    app: ReadiWatchApp,
    context: Context,
) {
    saveState.value = SaveState.Saving
    val body = json.encodeToString(LiveCoachCompleteRequest.serializer(), request)
    val saved =
        withContext(Dispatchers.IO) {
            try {
                // `use` closes the response whatever its status. Non-2xx responses and thrown
                // exceptions both count as unsaved and lead to queueing.
                app.apiClient.post("/api/live-coach/complete", body).use { it.isSuccessful }
            } catch (e: Exception) {
                false
            }
        }
    if (saved) {
        saveState.value = SaveState.Saved
        withContext(Dispatchers.IO) {
            // Workout state and the GPS buffer are removed only after a confirmed save. A failed
            // save leaves them in place.
            context.workoutDataStore.edit { prefs ->
                prefs.remove(WorkoutDataKeys.WORKOUT_STATE_KEY)
                prefs.remove(WorkoutDataKeys.GPS_BUFFER_KEY)
            }
            // The server is reachable again. Earlier queued workouts stay queued until it accepts
            // them.
            app.offlineQueue.retryPending(app.apiClient)
        }
    } else {
        // The body is enqueued before Queued is shown, so the UI never reports an entry that is
        // not stored yet.
        withContext(Dispatchers.IO) { app.offlineQueue.enqueue(body) }
        saveState.value = SaveState.Queued
    }
}
