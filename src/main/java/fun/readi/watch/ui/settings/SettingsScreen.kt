/*
 * Shows the watch settings list: the paired HR strap, a three-way HR accuracy filter, two landmark
 * commentary switches and sign-out. Stored values arrive as flows collected into Compose state,
 * and each write runs in a coroutine on the screen's scope. The list reflects a change only once
 * the flow emits the stored value. Both landmark switches share one prefs state and one job
 * holder, so a tap on either cancels a save still pending from the other.
 */
package `fun`.readi.watch.ui.settings

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.foundation.rotary.RotaryScrollableDefaults
import androidx.wear.compose.foundation.rotary.rotaryScrollable
import androidx.wear.compose.material3.FilledTonalButton
import androidx.wear.compose.material3.ListHeader
import androidx.wear.compose.material3.RadioButton
import androidx.wear.compose.material3.SwitchButton
import androidx.wear.compose.material3.Text
import `fun`.readi.watch.data.HrAccuracyFilter
import `fun`.readi.watch.data.LandmarkCommentaryPrefs
import `fun`.readi.watch.data.hrAccuracyFilterFlow
import `fun`.readi.watch.data.landmarkCommentaryPrefsFlow
import `fun`.readi.watch.data.pairedHrDeviceFlow
import `fun`.readi.watch.data.saveHrAccuracyFilter
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The order of this list is the order of the radio rows on screen.
 */
private val filterRows = listOf(
    FilterRowSpec(HrAccuracyFilter.LOW, "Low", "Keep most readings"),
    FilterRowSpec(HrAccuracyFilter.MEDIUM, "Medium", "Drop low-accuracy readings"),
    FilterRowSpec(HrAccuracyFilter.HIGH, "High", "Only high-accuracy readings"),
)

/** The strap, the HR accuracy filter, landmark commentary and sign-out. */
@Composable
fun SettingsScreen(
    onNavigateToBlePairing: () -> Unit,
    onSignOut: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the flow emits, this is null and the strap button reads "Not paired".
    val pairedDevice by remember { context.pairedHrDeviceFlow() }.collectAsState(initial = null)
    // A null start leaves no radio row selected until the stored filter arrives.
    val hrFilter by remember { context.hrAccuracyFilterFlow() }.collectAsState(initial = null)
    // Kept as a State rather than a delegated value, so the switch items read .value at tap time
    // instead of a captured copy.
    val landmarkPrefs = remember { context.landmarkCommentaryPrefsFlow() }
        .collectAsState(initial = LandmarkCommentaryPrefs.default())
    // Holds the most recent landmark save so the next tap on either switch can cancel it.
    val landmarkSaveJob = remember { mutableStateOf<Job?>(null) }

    val listState = rememberScalingLazyListState()
    val focusRequester = remember { FocusRequester() }
    // Focus is requested so rotary input scrolls this list.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // The rotary modifier and focus requester let crown input scroll this column.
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
        item { ListHeader { Text("Settings") } }
        item {
            FilledTonalButton(
                onClick = onNavigateToBlePairing,
                modifier = Modifier.fillMaxWidth(),
                secondaryLabel = { Text(pairedDevice?.name ?: "Not paired") },
                label = { Text("HR strap") },
            )
        }
        item { ListHeader { Text("HR accuracy") } }
        // Each spec becomes its own list item.
        filterRows.forEach { spec ->
            item {
                RadioButton(
                    selected = hrFilter == spec.value,
                    onSelect = { scope.launch { context.saveHrAccuracyFilter(spec.value) } },
                    modifier = Modifier.fillMaxWidth(),
                    secondaryLabel = { Text(spec.subtitle) },
                    label = { Text(spec.label) },
                )
            }
        }
        item { ListHeader { Text("Landmarks") } }
        // Both landmark items get the same prefs state and job holder, so each builds on the
        // other's latest change.
        item { LandmarkEnabledToggleItem(landmarkPrefs, scope, context, landmarkSaveJob) }
        item { OnlySportsToggleItem(landmarkPrefs, scope, context, landmarkSaveJob) }
        item { SignOutItem(onSignOut) }
    }
}

/** One landmark commentary switch; [enabled] false greys it out. */
@Composable
internal fun LandmarkToggleRow(label: String, checked: Boolean, enabled: Boolean, onToggle: () -> Unit) {
    // onCheckedChange ignores the new checked value, because onToggle works out the next state
    // from the stored prefs.
    SwitchButton(
        checked = checked,
        onCheckedChange = { onToggle() },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
    )
}
