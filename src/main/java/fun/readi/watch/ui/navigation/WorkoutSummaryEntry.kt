package `fun`.readi.watch.ui.navigation

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.datastore.preferences.core.edit
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.readi.watch.ReadiWatchApp
import `fun`.readi.watch.data.WorkoutDataKeys
import `fun`.readi.watch.data.workoutDataStore
import `fun`.readi.watch.service.WorkoutForegroundService
import `fun`.readi.watch.ui.summary.SaveState
import `fun`.readi.watch.ui.summary.SummaryScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Composable entry for the workout summary screen.
 *
 * Reads the pending complete request from the app and shows its summary.
 * - Standalone workouts start as SaveState.Saved.
 * - Phone-connected workouts start as SaveState.Saving and update it while saving.
 * - Without a pending request it navigates back to home.
 */
class WorkoutSummaryEntry(
    private val app: ReadiWatchApp,
    private val context: Context,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(navBackStackEntry: NavBackStackEntry) {
        // Read on every recomposition, so clearing pendingCompleteRequest in onDismiss also
        // changes which branch below runs.
        val request = app.pendingCompleteRequest
        val isStandalone = app.isStandaloneWorkout
        // Standalone workouts start as saved.
        val saveState = remember {
            // This is only the initial value. remember has no key, so a later change of
            // isStandalone does not reset saveState.
            mutableStateOf(if (isStandalone) SaveState.Saved else SaveState.Saving)
        }
        val json = remember { Json { ignoreUnknownKeys = true } }

        // Phone-connected workouts: save the completed session, updating saveState.
        if (request != null && !isStandalone) {
            // Keyed on sessionId, so recompositions do not save twice, and a request with another
            // sessionId starts a new save.
            LaunchedEffect(request.sessionId) {
                saveLiveCoachComplete(json, request, saveState, app, context)
            }
        }

        // Standalone workouts: clear the live workout state and GPS buffer from DataStore.
        if (request != null && isStandalone) {
            // Keyed on Unit, so the clear runs once while this branch stays in composition.
            LaunchedEffect(Unit) {
                withContext(Dispatchers.IO) {
                    // Both keys are removed in one DataStore edit, so they are cleared together.
                    context.workoutDataStore.edit { prefs ->
                        // Clear live workout state — the session is finished
                        prefs.remove(WorkoutDataKeys.WORKOUT_STATE_KEY)
                        prefs.remove(WorkoutDataKeys.GPS_BUFFER_KEY)
                    }
                }
            }
        }

        if (request != null) {
            SummaryScreen(
                durationSeconds = request.durationSeconds.toLong(),
                distanceMeters = request.distanceMeters,
                avgPaceSecPerKm = if (request.averagePaceSecondsPerKm > 1.0) {
                    request.averagePaceSecondsPerKm
                } else null,
                avgHeartRate = request.averageHeartRate,
                coachMessageCount = request.coachMessages.size,
                saveState = saveState.value,
                isStandalone = isStandalone,
                onDone = {
                    app.pendingCompleteRequest = null
                    app.isStandaloneWorkout = false
                    // Stop the workout foreground service
                    context.stopService(Intent(context, WorkoutForegroundService::class.java))
                    navController.navigate("home") {
                        // Popping the whole graph inclusively leaves home as the only entry, so
                        // back does not return to the summary.
                        popUpTo(navController.graph.id) { inclusive = true }
                    }
                }
            )
        } else {
            // Navigation runs in an effect rather than during composition. Without a request there
            // is nothing to show.
            LaunchedEffect(Unit) {
                navController.navigate("home") {
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            }
        }
    }
}
