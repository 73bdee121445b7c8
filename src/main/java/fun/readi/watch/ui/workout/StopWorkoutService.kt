/*
 * Stops the service's providers, then runs the callback on the main dispatcher, leaving saved
 * workout data untouched.
 */
package `fun`.readi.watch.ui.workout

import `fun`.readi.watch.service.WorkoutForegroundService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun stopWorkoutService(
  service: WorkoutForegroundService,
  onWorkoutStopped: () -> Unit,
) {
  service.shutdownProviders()
  withContext(Dispatchers.Main) {
    onWorkoutStopped()
  }
}
