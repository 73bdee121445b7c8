/*
 * Reads the sessionId argument from the back-stack entry and shows the pre-workout screen for it,
 * moving on to sensor_warmup when the workout starts.
 */
package `fun`.readi.watch.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.readi.watch.data.PlanRepository
import `fun`.readi.watch.ui.home.PreWorkoutScreen

/** Pre-workout composable entry. */
internal class WatchNavGraphPreWorkoutEntry(
    private val planRepository: PlanRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or sessionId key yields an empty string rather than null.
        val sessionId = backStackEntry.arguments?.getString("sessionId") ?: ""
        // Starting pops everything above home before sensor_warmup, so back skips this screen.
        PreWorkoutScreen(
            sessionId = sessionId,
            planRepository = planRepository,
            onStartWorkout = {
                navController.navigate("sensor_warmup") { popUpTo("home") }
            },
        )
    }
}
