package `fun`.readi.watch.ui.auth

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text

/**
 * Signed out. Signing in on the phone app pushes the session to the watch (the graph then moves on
 * by itself); otherwise the watch signs in with a device code.
 */
@Composable
fun AuthScreen(onEnterDeviceCode: () -> Unit) {
    ScalingLazyColumn(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item { Text("Readi", style = MaterialTheme.typography.titleLarge) }
        item { Text("Sign in with the Readi app on your phone", textAlign = TextAlign.Center) }
        item { Button(onClick = onEnterDeviceCode) { Text("Sign in with a code") } }
    }
}
