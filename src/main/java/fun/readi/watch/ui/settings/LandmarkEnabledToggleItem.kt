/*
 * Builds the landmark commentary on/off switch for the settings list. A tap flips the enabled flag
 * of the current prefs and cancels any save still held in the shared landmarkSaveJob. It then
 * launches a new job that stores the prefs locally and afterwards pushes them to the server,
 * logging any failure instead of rethrowing it.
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

/** The landmark commentary switch; saved and pushed as [OnlySportsToggleItem] does. */
@Composable
internal fun ScalingLazyListItemScope.LandmarkEnabledToggleItem(
    landmarkPrefs: State<LandmarkCommentaryPrefs>,
    scope: CoroutineScope,
    context: Context,
    landmarkSaveJob: MutableState<Job?>,
) {
    // The lambda reads landmarkPrefs.value when tapped, not when remembered, so it always toggles
    // the latest stored prefs.
    val onToggle = remember(landmarkPrefs, scope, context) {
        {
            // Only the enabled flag changes: true becomes false with every other field copied as
            // is.
            val next = landmarkPrefs.value.copy(enabled = !landmarkPrefs.value.enabled)
            landmarkSaveJob.value?.cancel()
            landmarkSaveJob.value = scope.launch {
                try {
                    context.saveLandmarkCommentaryPrefs(next)
                    // Runs only after the local save returns, so a failed save also skips the
                    // push.
                    pushLandmarkCommentaryPrefsToServer(context, next)
                } catch (e: Throwable) {
                    // Catching Throwable also catches the CancellationException of a job cancelled
                    // by a later tap, which is logged here too.
                    Log.w("SettingsScreen", "landmark prefs save failed: ${e.message}")
                }
            }
        }
    }
    LandmarkToggleRow("Landmark commentary", landmarkPrefs.value.enabled, true, onToggle)
}
