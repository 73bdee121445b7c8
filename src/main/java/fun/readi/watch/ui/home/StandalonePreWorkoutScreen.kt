/*
 * Shows a Wear OS pre-workout screen for a standalone session and starts the workout foreground
 * service once location permission is held. The composable renders the sport name and a START
 * button, and tapping START calls onStartClick. onStartClick checks the current grants and either
 * launches straight away or asks for the missing permissions through the screen's launcher. The
 * launcher's callback calls launchWorkout when location is granted and otherwise sets
 * permissionDenied to show an error. launchWorkout builds the service intent, starts the service,
 * and only then calls onStartWorkout.
 */
package `fun`.readi.watch.ui.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.compose.foundation.layout.Spacer
import androidx.wear.compose.foundation.lazy.AutoCenteringParams
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.foundation.rotary.RotaryScrollableDefaults
import androidx.wear.compose.foundation.rotary.rotaryScrollable
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text
import `fun`.readi.watch.data.model.SportType
import `fun`.readi.watch.service.WorkoutForegroundService

/**
 * Minimal pre-workout screen for standalone sessions.
 * Shows sport label, then START.
 *
 * Requests location permission (for GPS tracking) and body sensors permission
 * (for HR) before launching the foreground service.
 */
@Composable
fun StandalonePreWorkoutScreen(
    sportType: String,
    onStartWorkout: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // valueOf needs the exact constant name, so any other string, including a lowercase spelling
    // or an empty one, falls back to RUNNING instead of throwing.
    val sport = try { SportType.valueOf(sportType) } catch (_: Exception) { SportType.RUNNING }
    // Remembered across recompositions. Only the permission callback sets it, and only to true, so
    // the error stays visible until a later grant starts the workout and the screen is left.
    var permissionDenied by remember { mutableStateOf(false) }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        // Location may have been granted earlier and so be absent from this request's results
        val locationGranted = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        // A denied or absent BODY_SENSORS result does not block the start; it only makes the
        // service run without heart rate.
        val hrGranted = grants[Manifest.permission.BODY_SENSORS] == true
        if (locationGranted) {
            launchWorkout(context, onStartWorkout, sport, hrGranted)
        } else {
            permissionDenied = true
        }
    }

    // The list state is shared by the column and its rotary behaviour, so crown input scrolls the
    // same list that is drawn.
    val listState = rememberScalingLazyListState()
    val focusRequester = remember { FocusRequester() }

    // Runs once on first composition; without focus the rotaryScrollable modifier receives no
    // crown events.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // autoCentering on item 0 places the sport name in the middle of the round screen when the
    // list first appears.
    ScalingLazyColumn(
        modifier = modifier
            .fillMaxSize()
            .rotaryScrollable(
                behavior = RotaryScrollableDefaults.behavior(listState),
                focusRequester = focusRequester
            ),
        state = listState,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        autoCentering = AutoCenteringParams(itemIndex = 0)
    ) {
        item {
            Text(
                text = sport.displayName,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
        }

        item {
            Text(
                text = "Standalone session",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        item {
            // Sits in the same item as the button, so the gap and the button scroll as one unit.
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = {
                    onStartClick(context, permissionLauncher, onStartWorkout, sport)
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp)
            ) {
                Text("START")
            }
            // Placed in the button's item so the message appears directly under START.
            if (permissionDenied) {
                Text(
                    text = "Location permission required",
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Reads the grant state again on every tap, so permissions granted elsewhere since the last tap
 * are picked up. With both location and body sensors granted it launches at once; with only
 * location it asks for body sensors and activity recognition; with no location it asks for all
 * four permissions.
 */
internal fun onStartClick(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    onStartWorkout: () -> Unit,
    sport: SportType,
    sessionExtras: Intent.() -> Unit = {}
) {
    val hasLocation = ContextCompat.checkSelfPermission(
        context, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    val hasBodySensors = ContextCompat.checkSelfPermission(
        context, Manifest.permission.BODY_SENSORS
    ) == PackageManager.PERMISSION_GRANTED

    when {
        // hrGranted is true here because BODY_SENSORS was confirmed by the check just above.
        hasLocation && hasBodySensors -> launchWorkout(context, onStartWorkout, sport, hrGranted = true, sessionExtras)
        // The request here leaves out location, so the callback's fallback check is what finds
        // location already granted.
        hasLocation -> {
            // Location granted but body sensors not — request body sensors
            permissionLauncher.launch(
                arrayOf(Manifest.permission.BODY_SENSORS, Manifest.permission.ACTIVITY_RECOGNITION)
            )
        }
        else -> permissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BODY_SENSORS,
                Manifest.permission.ACTIVITY_RECOGNITION
            )
        )
    }
}

/**
 * hrGranted defaults to false, so callers that omit it start the service without HR.
 * A planned session's screen passes sessionExtras, which replace the standalone extras below.
 */
internal fun launchWorkout(
    context: Context,
    onStartWorkout: () -> Unit,
    sport: SportType,
    hrGranted: Boolean = false,
    sessionExtras: Intent.() -> Unit = {}
) {
    // The standalone extras are written first and sessionExtras runs last, so any key it writes
    // again, such as session_id or segments_json, replaces the value set here.
    val intent = Intent(context, WorkoutForegroundService::class.java).apply {
        putExtra("is_standalone", true)
        putExtra("sport_type", sport.name)
        putExtra("session_id", "")
        putExtra("plan_title", "")
        putExtra("session_title", sport.displayName)
        putExtra("segments_json", "[]")
        putExtra("hr_permission_granted", hrGranted)
        putExtra("warmup", true)  // Start in warmup mode
        sessionExtras()
    }
    // This call needs the service to promote itself with startForeground shortly after it starts,
    // or the system stops it.
    context.startForegroundService(intent)
    // Runs only after the start request has been sent, so the caller's navigation follows the
    // launch of the service.
    onStartWorkout()
}
