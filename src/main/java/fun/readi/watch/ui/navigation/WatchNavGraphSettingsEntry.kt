/*
 * Shows the settings screen, opening ble_pairing as a single-top destination and signing out
 * through the auth manager in a coroutine launched on the scope supplied by the caller.
 */
package `fun`.readi.watch.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.readi.watch.auth.AuthManager
import `fun`.readi.watch.ui.settings.SettingsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** "settings" composable entry. */
internal class WatchNavGraphSettingsEntry(
    private val navController: NavHostController,
    private val coroutineScope: CoroutineScope,
    private val authManager: AuthManager,
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        SettingsScreen(
            onNavigateToBlePairing = {
                navController.navigate("ble_pairing") { launchSingleTop = true }
            },
            onSignOut = {
                coroutineScope.launch {
                    // Runs the sign-out call on the IO dispatcher rather than on the scope's own
                    // dispatcher, and the launch returns at once without waiting for it.
                    withContext(Dispatchers.IO) {
                        authManager.signOut()
                    }
                }
            },
        )
    }
}
