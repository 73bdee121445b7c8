/*
 * Hosts the workout screen in the navigation graph and turns its callbacks into navigation.
 * Finishing opens the summary above home. Ending early stops the foreground workout service, then
 * clears the back stack and opens home.
 */
package `fun`.readi.watch.ui.navigation

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.readi.watch.service.WorkoutForegroundService
import `fun`.readi.watch.ui.workout.WorkoutScreen

internal class WorkoutRoute(
    private val navController: NavHostController,
    private val context: Context,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        WorkoutScreen(
            onFinishWorkout = {
                navController.navigate("summary") { popUpTo("home") }
            },
            onEndEarly = {
                context.stopService(
                    Intent(context, WorkoutForegroundService::class.java),
                )
                navController.navigate("home") {
                    // Popping the graph itself inclusively empties the back stack, so pressing
                    // back on home cannot return to the ended workout.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            },
            onNavigateToSettings = {
                navController.navigate("settings") { launchSingleTop = true }
            },
        )
    }
}
