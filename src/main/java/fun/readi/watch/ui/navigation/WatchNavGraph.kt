package `fun`.readi.watch.ui.navigation

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.wear.compose.navigation.SwipeDismissableNavHost
import androidx.wear.compose.navigation.composable
import `fun`.readi.watch.ReadiWatchApp
import `fun`.readi.watch.auth.AuthManager
import `fun`.readi.watch.auth.AuthState
import `fun`.readi.watch.data.PlanRepository
import `fun`.readi.watch.service.WorkoutForegroundService
import `fun`.readi.watch.ui.auth.AuthScreen
import `fun`.readi.watch.ui.auth.DeviceCodeScreen
import `fun`.readi.watch.ui.home.SensorWarmupScreen

/**
 * Navigation graph for the Wear OS app.
 * Routes: loading -> auth -> home -> pre_workout -> sensor_warmup -> active_workout -> summary
 */
@Composable
fun WatchNavGraph(
    navController: NavHostController,
    authManager: AuthManager,
    planRepository: PlanRepository
) {
    val context = LocalContext.current
    // This cast throws if the application class is not ReadiWatchApp.
    val app = context.applicationContext as ReadiWatchApp

    val authState by authManager.authState.collectAsState()
    // This scope belongs to this composition, so a sign-out still running is cancelled if the
    // graph leaves composition.
    val scope = rememberCoroutineScope()
    val activityLifecycle = LocalLifecycleOwner.current.lifecycle

    // Disable swipe-to-dismiss during active workout
    val currentEntry by navController.currentBackStackEntryFlow.collectAsState(initial = null)
    // Swipe-back is turned off only while the top route is exactly "active_workout". Before the
    // first entry exists the value is null, so swipe stays enabled.
    val swipeDismissEnabled = currentEntry?.destination?.route != "active_workout"

    val homeEntry = remember(navController) { WatchNavGraphHomeEntry(planRepository, navController) }
    val settingsEntry = remember(navController) { WatchNavGraphSettingsEntry(navController, scope, authManager) }
    val blePairingEntry = remember(navController) { WatchNavGraphBlePairingEntry(navController) }
    val preWorkoutEntry = remember(navController) { WatchNavGraphPreWorkoutEntry(planRepository, navController) }
    val summaryEntry = remember(navController) { WorkoutSummaryEntry(app, context, navController) }
    val standalonePreWorkoutEntry = remember(navController) { WatchNavGraphStandalonePreWorkout(navController) }
    val workoutRoute = remember(navController) { WorkoutRoute(navController, context) }

    // React to auth state changes
    LaunchedEffect(authState) {
        // The effect restarts on every auth state change. Loading does nothing, so the start
        // destination "loading" stays visible until a final state arrives.
        when (authState) {
            is AuthState.Authenticated -> {
                navController.navigate("home") {
                    // Popping the whole graph inclusively clears every entry, including "loading".
                    // Back from home then leaves the app instead of returning to the splash or
                    // sign-in screens.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            }
            is AuthState.Unauthenticated -> {
                navController.navigate("auth") {
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            }
            is AuthState.Loading -> { /* Stay on loading */ }
        }
    }

    SwipeDismissableNavHost(
        navController = navController,
        startDestination = "loading",
        userSwipeEnabled = swipeDismissEnabled
    ) {
        // Loading screen (splash)
        composable("loading", content = loadingContent)

        // Auth screen
        composable("auth") {
            AuthScreen(onEnterDeviceCode = {
                navController.navigate("device_code")
            })
        }

        // Device code entry
        composable("device_code") {
            DeviceCodeScreen(
                authManager = authManager,
                onAuthenticated = {
                    // Navigation happens via auth state observer above
                },
                onCancel = {
                    navController.navigate("auth") {
                        // Popping the existing "auth" entry inclusively before pushing a new one
                        // drops "device_code" as well. Repeated cancels therefore never stack auth
                        // screens.
                        popUpTo("auth") { inclusive = true }
                    }
                }
            )
        }

        // Home / Plan selection
        composable("home") { homeEntry(it) }

        // Settings, wired with sign-out callback. Sign-out does not navigate: once authState
        // becomes Unauthenticated, the effect above replaces the whole stack with "auth".
        composable("settings") { settingsEntry(it) }

        // BLE sensor pairing screen
        composable("ble_pairing") { blePairingEntry(it) }

        // Pre-workout card (planned session)
        composable(
            route = "pre_workout/{sessionId}",
            arguments = listOf(navArgument("sessionId") { type = NavType.StringType })
        ) { preWorkoutEntry(it) }

        // Standalone pre-workout card (quick start)
        composable(
            route = "standalone_pre_workout/{sportType}",
            arguments = listOf(navArgument("sportType") { type = NavType.StringType })
        ) { standalonePreWorkoutEntry(it) }

        // Sensor warmup screen
        composable("sensor_warmup") {
            SensorWarmupScreen(
                onStarted = {
                    // Transition to active workout
                    navController.navigate("active_workout") {
                        // Non-inclusive pop keeps "home" and drops the pre-workout and warmup
                        // entries beneath the active workout.
                        popUpTo("home")
                    }
                },
                onCancelled = {
                    // User cancelled before workout — stop the warmup service
                    context.stopService(Intent(context, WorkoutForegroundService::class.java))
                    // When the activity itself is going away, the graph goes with it: navigating
                    // then would throw.
                    if (activityLifecycle.currentState != Lifecycle.State.DESTROYED) {
                        navController.navigate("home") {
                            // Inclusive pop plus single-top leaves exactly one "home" entry on the
                            // stack.
                            popUpTo("home") { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                },
                onPairExternalHr = {
                    navController.navigate("ble_pairing") {
                        // Single-top stops repeated taps from stacking several pairing screens.
                        launchSingleTop = true
                    }
                }
            )
        }

        // Active workout screen. Finishing pops back to "home" before pushing "summary", so
        // "active_workout" is removed and back from the summary cannot return to the finished
        // workout.
        composable("active_workout") { workoutRoute(it) }

        // Post-workout summary screen
        composable("summary") { summaryEntry(it) }
    }
}
