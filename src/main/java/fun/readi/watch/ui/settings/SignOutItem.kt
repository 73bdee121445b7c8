/*
 * Shows a "Sign out" text button as a scaling lazy list item, passing clicks straight to the
 * caller's onSignOut.
 */
package `fun`.readi.watch.ui.settings

import androidx.compose.runtime.Composable
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material3.Text
import androidx.wear.compose.material3.TextButton

@Composable
internal fun ScalingLazyListItemScope.SignOutItem(
    onSignOut: () -> Unit,
) {
    TextButton(
        onClick = onSignOut,
    ) {
        Text("Sign out")
    }
}
