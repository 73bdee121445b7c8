package `fun`.readi.watch.ui.workout

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import `fun`.readi.stubs.ServiceHost
import `fun`.readi.watch.ReadiWatchApp
import `fun`.readi.watch.awaitUntil
import `fun`.readi.watch.clearWorkoutStore
import `fun`.readi.watch.data.WorkoutDataKeys
import `fun`.readi.watch.data.workoutDataStore
import `fun`.readi.watch.service.WorkoutForegroundService
import `fun`.readi.watch.ui.theme.LocalIsAmbient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w227dp-h227dp-small-notlong-round-watch-xhdpi-keyshidden-nonav")
class WorkoutScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: ReadiWatchApp = ApplicationProvider.getApplicationContext()
    private lateinit var host: ServiceHost<WorkoutForegroundService>
    private var finished = 0
    private var endedEarly = 0

    @Before
    fun setUp() {
        clearWorkoutStore(app)
        host = ServiceHost(app, WorkoutForegroundService::class.java)
    }

    private fun show(ambient: Boolean = false): ActivityController<ComponentActivity> =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also {
            it.get().setContent {
                CompositionLocalProvider(LocalIsAmbient provides ambient) {
                    WorkoutScreen(onFinishWorkout = { finished++ }, onEndEarly = { endedEarly++ }, onNavigateToSettings = {})
                }
            }
        }

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun showControls() {
        waitForText("Distance")
        compose.onRoot().performTouchInput { swipeRight() }
        waitForText("Keep screen on")
    }

    @Test
    fun metricsFromTheServiceShowOnTheGrid() {
        show()
        waitForText("Distance")
        compose.onNodeWithText("0.00").assertExists()
    }

    @Test
    fun changedGridCellIsSavedAndShownAgainAfterRecreation() {
        val first = show()
        waitForText("Time of Day")
        compose.onNodeWithText("Time of Day").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Avg HR"))
        compose.onNodeWithText("Avg HR").performClick()
        awaitUntil { runBlocking { app.loadGridConfig().first()[2] == DataField.AVG_HR } }

        first.pause().stop().destroy()
        show()
        waitForText("Avg HR")
        compose.onNodeWithText("Time of Day").assertDoesNotExist()
    }

    @Test
    fun keepScreenOnIsSavedAndSetsTheWindowFlag() {
        val activity = show().get()
        showControls()
        compose.onNodeWithText("Keep screen on").performClick()
        awaitUntil { runBlocking { app.workoutDataStore.data.first()[WorkoutDataKeys.KEEP_SCREEN_ON_KEY] == true } }
        compose.waitUntil(5_000) { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        compose.onNodeWithText("On").assertExists()
    }

    @Test
    fun discardClearsTheStoredWorkoutAndEndsEarly() {
        runBlocking {
            app.workoutDataStore.edit {
                it[WorkoutDataKeys.WORKOUT_STATE_KEY] = "{}"
                it[WorkoutDataKeys.GPS_BUFFER_KEY] = "[]"
            }
        }
        show()
        showControls()
        compose.onNodeWithText("Discard").performClick()
        awaitUntil { endedEarly == 1 }
        val prefs = runBlocking { app.workoutDataStore.data.first() }
        assertNull(prefs[WorkoutDataKeys.WORKOUT_STATE_KEY])
        assertNull(prefs[WorkoutDataKeys.GPS_BUFFER_KEY])
        assertEquals(0, finished)
    }

    @Test
    fun ambientModeShowsTheAmbientLayout() {
        show(ambient = true)
        waitForText("DISTANCE")
        compose.onNodeWithText("Distance").assertDoesNotExist()
        compose.onNodeWithText("Keep screen on").assertDoesNotExist()
    }
}
