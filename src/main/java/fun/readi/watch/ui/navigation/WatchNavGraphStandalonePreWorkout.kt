/*
 * Shows the standalone pre-workout screen for a navigation back-stack entry. It reads the sport
 * type from the route arguments, and starting the workout moves on to sensor warm-up.
 */
package `fun`.readi.watch.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.readi.watch.ui.home.StandalonePreWorkoutScreen

class WatchNavGraphStandalonePreWorkout(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // Falls back to "RUNNING" when the entry has no arguments or no sportType value.
        val sportType = backStackEntry.arguments?.getString("sportType") ?: "RUNNING"
        StandalonePreWorkoutScreen(
            sportType = sportType,
            onStartWorkout = remember(navController) {
                {
                    navController.navigate(WatchRoutes.SENSOR_WARMUP) {
                        // Pops the destinations above HOME but keeps HOME itself, so going back
                        // from warm-up lands on home.
                        popUpTo(WatchRoutes.HOME)
                    }
                }
            }
        )
    }
}
