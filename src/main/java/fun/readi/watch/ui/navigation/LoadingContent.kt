package `fun`.readi.watch.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import `fun`.readi.watch.ui.auth.AuthLoadingScreen

/**
 * Content of the destination shown while the session is being checked.
 */
internal val loadingContent: @Composable (NavBackStackEntry) -> Unit =
    { AuthLoadingScreen(message = "Checking session...") }
