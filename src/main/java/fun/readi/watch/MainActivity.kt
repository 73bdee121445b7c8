/*
 * Starts the watch UI. It observes the Wear ambient lifecycle, starts the auth bootstrap and
 * renders the navigation graph inside the theme. The ambient callbacks write three Compose state
 * fields, which reach the screens as composition locals, so any screen can react to ambient mode
 * without parameters. Because the fields are snapshot state, each change recomposes the code that
 * reads those locals.
 */
package `fun`.readi.watch

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.wear.ambient.AmbientLifecycleObserver
import androidx.wear.compose.navigation.rememberSwipeDismissableNavController
import `fun`.readi.watch.ui.navigation.WatchNavGraph
import `fun`.readi.watch.ui.theme.LocalAmbientUpdateCount
import `fun`.readi.watch.ui.theme.LocalBurnInProtection
import `fun`.readi.watch.ui.theme.LocalIsAmbient
import `fun`.readi.watch.ui.theme.ReadiWatchTheme

/** The launcher activity: the navigation graph inside the theme, with the watch's ambient state. */
class MainActivity : ComponentActivity() {

    /**
     * This is snapshot state, so a write from an ambient callback recomposes every reader of
     * LocalIsAmbient.
     */
    private var isAmbient by mutableStateOf(false)
    private var burnInProtection by mutableStateOf(false)
    /**
     * It goes up on each ambient update, which lets screens that read it redraw once per ambient
     * tick. Only the change matters, not the number.
     */
    private var ambientUpdateCount by mutableIntStateOf(0)

    /**
     * It is built as the activity initialises, with the activity as owner. It only starts
     * delivering callbacks once onCreate adds it to the lifecycle.
     */
    private val ambientObserver = AmbientLifecycleObserver(
        this,
        object : AmbientLifecycleObserver.AmbientLifecycleCallback {
            override fun onEnterAmbient(ambientDetails: AmbientLifecycleObserver.AmbientDetails) {
                // The flag is copied on every entry because it comes with each entry's ambient
                // details.
                burnInProtection = ambientDetails.burnInProtectionRequired
                isAmbient = true
            }

            override fun onUpdateAmbient() {
                ambientUpdateCount++
            }

            override fun onExitAmbient() {
                // Only isAmbient is reset. burnInProtection keeps its last value until the next
                // entry overwrites it.
                isAmbient = false
            }
        },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(ambientObserver)
        val app = application as ReadiWatchApp
        // Resolves the "loading" route: the graph moves on to auth or home once the state is known.
        app.authManager.bootstrap(this)
        setContent {
            ReadiWatchTheme {
                CompositionLocalProvider(
                    LocalIsAmbient provides isAmbient,
                    LocalBurnInProtection provides burnInProtection,
                    LocalAmbientUpdateCount provides ambientUpdateCount,
                ) {
                    // The nav controller is remembered, so an ambient change recomposes the graph
                    // without resetting the back stack.
                    WatchNavGraph(rememberSwipeDismissableNavController(), app.authManager, app.planRepository)
                }
            }
        }
    }
}
