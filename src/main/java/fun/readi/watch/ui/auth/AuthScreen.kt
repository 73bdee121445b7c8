/*
 * Shows the signed-out screen as a list scrolled by the watch's rotating crown. Its one button
 * leaves navigation to the caller through onEnterDeviceCode, and the crown scrolls the list only
 * once the list holds focus, which is requested when the screen first composes.
 */
package `fun`.readi.watch.ui.auth

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.foundation.rotary.RotaryScrollableDefaults
import androidx.wear.compose.foundation.rotary.rotaryScrollable
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text

/**
 * Signed out. Signing in on the phone app pushes the session to the watch (the graph then moves on
 * by itself); otherwise the watch signs in with a device code.
 */
@Composable
fun AuthScreen(onEnterDeviceCode: () -> Unit) {
    // The column and the rotary behavior share this state, so crown turns scroll the same list the
    // column draws.
    val listState = rememberScalingLazyListState()
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so this runs once each time the screen enters composition; without focus,
    // rotaryScrollable gets no crown events.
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
        item { Text("Readi", style = MaterialTheme.typography.titleLarge) }
        item { Text("Sign in with the Readi app on your phone", textAlign = TextAlign.Center) }
        // Only calls the callback; the caller decides where code entry happens.
        item { Button(onClick = onEnterDeviceCode) { Text("Sign in with a code") } }
    }
}
