package `fun`.readi.watch.ui.navigation

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.wear.compose.navigation.SwipeDismissableNavHost
import androidx.wear.compose.navigation.composable
import `fun`.readi.watch.ReadiWatchApp
import `fun`.readi.watch.auth.AuthManager
import `fun`.readi.watch.auth.AuthState
import `fun`.readi.watch.data.PlanRepository
import `fun`.readi.watch.data.SportTypes
import `fun`.readi.watch.data.WorkoutTypeDisplay
import `fun`.readi.watch.service.WorkoutForegroundService
import `fun`.readi.watch.ui.auth.AuthScreen
import `fun`.readi.watch.ui.auth.DeviceCodeScreen
import `fun`.readi.watch.ui.ble.BlePairingScreen
import `fun`.readi.watch.ui.home.HomeScreen
import `fun`.readi.watch.ui.home.LoadingScreen
import `fun`.readi.watch.ui.home.PreWorkoutCard
import `fun`.readi.watch.ui.home.SensorWarmupScreen
import `fun`.readi.watch.ui.settings.SettingsScreen
import `fun`.readi.watch.ui.workout.ActiveWorkoutScreen
import `fun`.readi.watch.ui.workout.WorkoutSummaryScreen
import kotlinx.coroutines.launch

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

    // Disable swipe-to-dismiss during active workout
    val currentEntry by navController.currentBackStackEntryFlow.collectAsState(initial = null)
    // Swipe-back is turned off only while the top route is exactly "active_workout". Before the
    // first entry exists the value is null, so swipe stays enabled.
    val swipeDismissEnabled = currentEntry?.destination?.route != "active_workout"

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
        composable("loading") {
            LoadingScreen()
        }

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
        composable("home") {
            HomeScreen(
                planRepository = planRepository,
                onSessionSelected = { session ->
                    navController.navigate("pre_workout/${session.sessionId}")
                },
                onSettings = {
                    navController.navigate("settings")
                },
                onQuickStart = {
                    // Navigate to standalone sport selector
                    navController.navigate("standalone_pre_workout/RUNNING")
                }
            )
        }

        // Settings, wired with sign-out callback
        composable("settings") {
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onDisconnect = {
                    scope.launch {
                        // Sign-out does not navigate here. Once authState becomes Unauthenticated,
                        // the effect above replaces the whole stack with "auth".
                        authManager.signOut()
                    }
                }
            )
        }

        // BLE sensor pairing screen
        composable("ble_pairing") {
            BlePairingScreen(
                onBack = { navController.popBackStack() },
                onSensorsConfirmed = { sensorConfiguration ->
                    // After pairing, go to sensor warmup if sensors were confirmed,
                    // otherwise go back
                    if (sensorConfiguration != null) {
                        navController.navigate("sensor_warmup") {
                            // Removing "ble_pairing" means back from the warmup screen does not
                            // reopen pairing.
                            popUpTo("ble_pairing") { inclusive = true }
                        }
                    } else {
                        // A null configuration returns to the screen that opened pairing.
                        navController.popBackStack()
                    }
                }
            )
        }

        // Pre-workout card (planned session)
        composable(
            route = "pre_workout/{sessionId}",
            arguments = listOf(navArgument("sessionId") { type = NavType.StringType })
        ) { backStackEntry ->
            val sessionId = backStackEntry.arguments?.getString("sessionId") ?: ""
            val sessions by planRepository.todaySessions.collectAsState()
            val session = sessions.firstOrNull { it.sessionId == sessionId }

            // Until todaySessions contains this id, nothing is drawn. The list is collected as
            // state, so the card appears when it arrives.
            if (session != null) {
                PreWorkoutCard(
                    session = session,
                    onStart = {
                        navController.navigate("sensor_warmup")
                    },
                    onBack = {
                        navController.popBackStack()
                    }
                )
            }
        }

        // Standalone pre-workout card (quick start)
        composable(
            route = "standalone_pre_workout/{sportType}",
            arguments = listOf(navArgument("sportType") { type = NavType.StringType })
        ) { backStackEntry ->
            val sportType = backStackEntry.arguments?.getString("sportType") ?: SportTypes.RUNNING

            // A quick start has no planned duration or target, so both are passed as null.
            PreWorkoutCard(
                sport = sportType,
                title = "${WorkoutTypeDisplay.getSportDisplayName(sportType)} Session",
                durationMin = null,
                targetDescription = null,
                onStart = {
                    // Navigate to sensor warmup for ad-hoc session
                    navController.navigate("sensor_warmup")
                },
                onBack = {
                    navController.popBackStack()
                }
            )
        }

        // Sensor warmup screen
        composable("sensor_warmup") {
            SensorWarmupScreen(
                onComplete = {
                    // Transition to active workout
                    navController.navigate("active_workout") {
                        // Non-inclusive pop keeps "home" and drops the pre-workout and warmup
                        // entries beneath the active workout.
                        popUpTo("home")
                    }
                },
                onCancel = {
                    // User cancelled before workout — stop the warmup service
                    context.stopService(Intent(context, WorkoutForegroundService::class.java))
                    navController.navigate("home") {
                        // Inclusive pop plus single-top leaves exactly one "home" entry on the
                        // stack.
                        popUpTo("home") { inclusive = true }
                        launchSingleTop = true
                    }
                },
                onPairSensors = {
                    navController.navigate("ble_pairing") {
                        // Single-top stops repeated taps from stacking several pairing screens.
                        launchSingleTop = true
                    }
                }
            )
        }

        // Active workout screen
        composable("active_workout") {
            // Navigation pops back to "home" before pushing "summary", so "active_workout" is
            // removed and back from the summary cannot return to the finished workout.
            ActiveWorkoutScreen(
                onWorkoutComplete = {
                    navController.navigate("summary") { popUpTo("home") }
                }
            )
        }

        // Post-workout summary screen
        composable("summary") {
            // The summary is read from the app-wide coordinator, not from route arguments.
            val workoutCoordinator = app.workoutCoordinator
            val summaryJson by workoutCoordinator.workoutSummaryJson.collectAsState()
            val workoutState by workoutCoordinator.state.collectAsState()
            // On done, the summary is cleared before the service stops and the stack resets to a
            // single "home".
            WorkoutSummaryScreen(
                summaryJson = summaryJson,
                workoutState = workoutState,
                onDone = {
                    workoutCoordinator.clearSummary()
                    // Stop foreground service
                    context.stopService(Intent(context, WorkoutForegroundService::class.java))
                    navController.navigate("home") {
                        popUpTo("home") { inclusive = true }
                    }
                }
            )
        }
    }
}
