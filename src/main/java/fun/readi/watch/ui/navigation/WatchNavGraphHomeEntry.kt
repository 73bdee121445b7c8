/*
 * Hosts the home screen and turns each of its callbacks into a call on the shared controller:
 * routes for sessions and sport types are built by WatchRoutes, while settings and the active
 * workout use fixed route strings with launchSingleTop to avoid duplicate copies.
 */
package `fun`.readi.watch.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.readi.watch.data.PlanRepository
import `fun`.readi.watch.ui.home.HomeScreen

/** "home" composable entry. */
internal class WatchNavGraphHomeEntry(
    private val planRepository: PlanRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        HomeScreen(
            planRepository = planRepository,
            onOpenPreWorkout = { sessionId -> navController.navigate(WatchRoutes.preWorkout(sessionId)) },
            onOpenStandalonePreWorkout = { sportType ->
                navController.navigate(WatchRoutes.standalonePreWorkout(sportType))
            },
            onOpenSettings = {
                navController.navigate("settings") { launchSingleTop = true }
            },
            onOpenActiveWorkout = {
                navController.navigate("active_workout") {
                    // Pops every entry above home but keeps home, so back from active_workout
                    // returns straight to home.
                    popUpTo("home")
                    launchSingleTop = true
                }
            },
        )
    }
}
