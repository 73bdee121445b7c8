/*
 * Renders the sports-only landmark commentary toggle; each click flips that flag and, in a
 * coroutine, saves the new prefs locally and then pushes them to the server. The shared
 * landmarkSaveJob holds the latest save, so a new click cancels the previous one.
 */
package `fun`.readi.watch.ui.settings

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import `fun`.readi.watch.data.LandmarkCommentaryPrefs
import `fun`.readi.watch.data.pushLandmarkCommentaryPrefsToServer
import `fun`.readi.watch.data.saveLandmarkCommentaryPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
internal fun ScalingLazyListItemScope.OnlySportsToggleItem(
    landmarkPrefs: State<LandmarkCommentaryPrefs>,
    scope: CoroutineScope,
    context: Context,
    landmarkSaveJob: MutableState<Job?>,
) {
    val onlySports = landmarkPrefs.value.onlySportsRelated
    val enabled = landmarkPrefs.value.enabled
    // Keyed on prefs state, scope and context, so recompositions with the same three reuse one
    // click handler.
    val onToggle = remember(landmarkPrefs, scope, context) {
        {
            // Reads the current prefs at click time, not the ones seen at composition.
            val next = landmarkPrefs.value.copy(
                onlySportsRelated = !landmarkPrefs.value.onlySportsRelated
            )
            // A newer toggle supersedes any save still in flight.
            landmarkSaveJob.value?.cancel()
            landmarkSaveJob.value = scope.launch {
                try {
                    context.saveLandmarkCommentaryPrefs(next)
                    // Runs only after the local save returns, so the server receives the value
                    // already stored on the device.
                    pushLandmarkCommentaryPrefsToServer(context, next)
                } catch (e: Throwable) {
                    // A local or remote failure is only logged, and the row keeps showing whatever
                    // landmarkPrefs holds.
                    Log.w("SettingsScreen", "landmark prefs save failed: ${e.message}")
                }
            }
        }
    }
    LandmarkToggleRow(
        "Only if sports related",
        onlySports,
        enabled,
        onToggle,
    )
}
