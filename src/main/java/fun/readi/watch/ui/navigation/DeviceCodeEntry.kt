/*
 * Wraps DeviceCodeScreen as a navigation destination whose callbacks both pop the back stack.
 */
package `fun`.readi.watch.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.readi.watch.auth.AuthManager
import `fun`.readi.watch.ui.auth.DeviceCodeScreen

/** Composable entry for the device code screen. */
class DeviceCodeEntry(
    private val authManager: AuthManager,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(navBackStackEntry: NavBackStackEntry) {
        // Success and cancel share one action, so either one returns to whichever screen opened
        // this one, and the caller cannot tell them apart by where it lands.
        DeviceCodeScreen(
            authManager = authManager,
            onAuthenticated = { navController.popBackStack() },
            onCancel = { navController.popBackStack() }
        )
    }
}
