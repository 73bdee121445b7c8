/*
 * Shows a planned session from the repository cache and starts it. The session is looked up once
 * per id, the sport comes from the cached plan metadata, and sessionExtras writes the
 * planned-session extras onto an Intent. START goes through onStartClick with the permission
 * launcher. The launcher's result starts the workout if fine location is held, passing along
 * whether body sensors were granted; otherwise it shows a permission message.
 */
package `fun`.readi.watch.ui.home

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.foundation.rotary.RotaryScrollableDefaults
import androidx.wear.compose.foundation.rotary.rotaryScrollable
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text
import `fun`.readi.watch.data.PlanRepository
import `fun`.readi.watch.data.model.SessionSegmentDTO
import `fun`.readi.watch.data.model.SportType
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * A planned session from the cached plan: its title, distance, notes and segments, then START, which
 * asks for the permissions as the standalone screen does and starts the workout service in warm-up
 * with the session's extras.
 */
@Composable
fun PreWorkoutScreen(
    sessionId: String,
    planRepository: PlanRepository,
    onStartWorkout: () -> Unit,
) {
    val context = LocalContext.current
    // Looked up again only when sessionId changes; a null result leads to the Session not found
    // row.
    val session = remember(sessionId) { planRepository.findSessionById(sessionId) }
    // Falls back to RUNNING if no plan view is cached, because the !! throws inside runCatching,
    // or if the stored name matches no SportType.
    val sport = runCatching { SportType.valueOf(planRepository.cachedPlanView!!.metadata.sportType) }
        .getOrDefault(SportType.RUNNING)
    var permissionDenied by remember { mutableStateOf(false) }
    // An extension lambda on Intent that is handed to the launch helpers. is_standalone false
    // marks a planned session, missing titles become empty strings, and segments travel as a JSON
    // array string, which is [] when there is no session.
    val sessionExtras: Intent.() -> Unit = {
        putExtra("is_standalone", false)
        putExtra("session_id", sessionId)
        putExtra("plan_title", planRepository.cachedPlanTitle ?: "")
        putExtra("session_title", session?.title ?: "")
        putExtra(
            "segments_json",
            Json.encodeToString(ListSerializer(SessionSegmentDTO.serializer()), session?.segments.orEmpty()),
        )
    }
    // Location counts as granted if the dialog granted it or checkSelfPermission already reports
    // it, which covers a result map that lacks that key.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val locationGranted = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (locationGranted) {
            // Body sensors count as granted only if this result map says so.
            launchWorkout(context, onStartWorkout, sport, grants[Manifest.permission.BODY_SENSORS] == true, sessionExtras)
        } else {
            // Nothing is launched; the flag adds the permission message under START.
            permissionDenied = true
        }
    }

    val listState = rememberScalingLazyListState()
    val focusRequester = remember { FocusRequester() }
    // Focus is requested so rotary input scrolls this list.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    ScalingLazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .rotaryScrollable(
                behavior = RotaryScrollableDefaults.behavior(listState),
                focusRequester = focusRequester,
            ),
        state = listState,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Returning from the list builder leaves only the not-found row, so there is no START
        // button.
        if (session == null) {
            item { Text("Session not found", textAlign = TextAlign.Center) }
            return@ScalingLazyColumn
        }
        item { Text(session.title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center) }
        if (session.distanceKm > 0) item { Text("%.1f km".format(session.distanceKm)) }
        session.notes?.let { notes ->
            item {
                Text(
                    notes,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // One row per segment: repCount 4, label 400 m and pace 4:30 give "4 × 400 m @ 4:30",
        // while an empty pace or a null repCount drops that part.
        session.segments.forEach { segment ->
            item {
                val target = if (segment.targetPace.isNotEmpty()) " @ ${segment.targetPace}" else ""
                val reps = segment.repCount?.let { "$it × " } ?: ""
                Text("$reps${segment.label}$target", style = MaterialTheme.typography.bodySmall)
            }
        }
        item {
            // The click passes the same launcher, sport and extras that the permission result
            // uses.
            Button(
                onClick = { onStartClick(context, permissionLauncher, onStartWorkout, sport, sessionExtras) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            ) { Text("START") }
        }
        // Shown only after a permission result without location; it stays until the screen is
        // recreated.
        if (permissionDenied) {
            item {
                Text(
                    "Location permission required",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
