/*
 * Runs device-code sign-in. An effect keyed on attempt asks AuthManager for a code, stores it,
 * then collects the poll flow into status, and the list draws whatever the current status is. Each
 * increment of attempt restarts that effect: the previous collection is cancelled, and code and
 * status are reset before the new request. Completion calls onAuthenticated from inside the
 * collector, and Cancel stays visible in every state.
 */
package `fun`.readi.watch.ui.auth

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.foundation.rotary.RotaryScrollableDefaults
import androidx.wear.compose.foundation.rotary.rotaryScrollable
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.CircularProgressIndicator
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text
import androidx.wear.compose.material3.TextButton
import `fun`.readi.watch.auth.AuthManager
import `fun`.readi.watch.auth.PairingStatus

/**
 * Requests a device code, shows it and polls until it is approved, expires or fails; an expired
 * code can be replaced and a failure retried, each by requesting a new code.
 */
@Composable
fun DeviceCodeScreen(
    authManager: AuthManager,
    onAuthenticated: () -> Unit,
    onCancel: () -> Unit,
) {
    // Serves only as a restart counter: tapping New code or Retry turns 0 into 1, which relaunches
    // the effect keyed on it.
    var attempt by remember { mutableIntStateOf(0) }
    // Null until a code arrives; while status is Pending, a null code shows only the spinner.
    var code by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf<PairingStatus>(PairingStatus.Pending) }

    // A change of key cancels the running collection and starts a fresh request.
    LaunchedEffect(attempt) {
        // Both are reset first, so a retry shows the spinner rather than the old code or the last
        // Expired or Error message.
        code = null
        status = PairingStatus.Pending
        // On success the code is shown and the effect then suspends while collecting polls; on
        // failure status becomes an Error, so Retry appears.
        authManager.requestDeviceCode().fold(
            onSuccess = { deviceCode ->
                code = deviceCode.code
                authManager.pollForToken(deviceCode.code).collect {
                    // Every emission replaces the status, so an Expired or Error from the flow
                    // switches the list to its retry button.
                    status = it
                    // Status is already Complete when onAuthenticated runs, so the list has
                    // switched to Signed in by then.
                    if (it is PairingStatus.Complete) onAuthenticated()
                }
            },
            onFailure = { status = PairingStatus.Error("Could not get a code") },
        )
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
        // current is a local copy, so the smart cast to Error can read its message.
        when (val current = status) {
            PairingStatus.Pending -> {
                val shown = code
                if (shown == null) {
                    item { CircularProgressIndicator() }
                } else {
                    item { Text("Enter this code in the Readi app", textAlign = TextAlign.Center) }
                    item { Text(shown, style = MaterialTheme.typography.displaySmall) }
                    item { Text("Waiting…", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
            is PairingStatus.Complete -> item { Text("Signed in") }
            PairingStatus.Expired -> {
                item { Text("The code has expired", textAlign = TextAlign.Center) }
                // Incrementing attempt relaunches the effect, which requests a new code.
                item { Button(onClick = { attempt++ }) { Text("New code") } }
            }
            is PairingStatus.Error -> {
                item { Text(current.message, textAlign = TextAlign.Center) }
                item { Button(onClick = { attempt++ }) { Text("Retry") } }
            }
        }
        // This sits outside the when, so Cancel appears with every status.
        item { TextButton(onClick = onCancel) { Text("Cancel") } }
    }
}
