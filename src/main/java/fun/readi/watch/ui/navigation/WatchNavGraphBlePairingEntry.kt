/*
 * Shows the BLE pairing screen for the ble_pairing destination and pops back to the previous entry
 * when it reports broadcasting or dismissal.
 */
package `fun`.readi.watch.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.readi.watch.ui.settings.BlePairingScreen

/** "ble_pairing" composable entry. */
internal class WatchNavGraphBlePairingEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // Both callbacks pop the back stack the same way, so either outcome leaves pairing.
        BlePairingScreen(
            onBroadcasting = {
                navController.popBackStack()
            },
            onDismiss = {
                navController.popBackStack()
            },
        )
    }
}
