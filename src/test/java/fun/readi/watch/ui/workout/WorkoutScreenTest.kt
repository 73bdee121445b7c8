package `fun`.readi.watch.ui.workout

import android.Manifest
import android.location.Location
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import `fun`.readi.stubs.FusedLocationStandIn
import `fun`.readi.stubs.ServiceHost
import `fun`.readi.stubs.StandInBackend
import `fun`.readi.watch.ReadiWatchApp
import `fun`.readi.watch.awaitUntil
import `fun`.readi.watch.clearWorkoutStore
import `fun`.readi.watch.startWorkoutService
import `fun`.readi.watch.data.WorkoutDataKeys
import `fun`.readi.watch.data.pullRaceStrategiesFromServer
import `fun`.readi.watch.data.workoutDataStore
import `fun`.readi.watch.service.WorkoutForegroundService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w227dp-h227dp-small-notlong-round-watch-xhdpi-keyshidden-nonav")
class WorkoutScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: ReadiWatchApp = ApplicationProvider.getApplicationContext()
    private lateinit var backend: StandInBackend
    private lateinit var host: ServiceHost<WorkoutForegroundService>

    @Before
    fun setUp() {
        backend = StandInBackend().start()
        clearWorkoutStore(app)
        FusedLocationStandIn.reset()
        // A stored token signs the app in without going through the sign-in screens.
        app.authManager.storeToken(backend.issueToken())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        host = ServiceHost(app, WorkoutForegroundService::class.java)
    }

    @After
    fun tearDown() = backend.shutdown()

    /**
     * Each call builds and resumes a new activity, so calling it again after destroying the first
     * one recreates the screen, which must then read its settings back from storage.
     */
    private fun show(): ActivityController<ComponentActivity> =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also {
            it.get().setContent {
                WorkoutScreen(
                    onFinishWorkout = {},
                    onEndEarly = {},
                    onNavigateToSettings = {},
                )
            }
        }

    /**
     * Waits up to 5 s for an exact, not substring, text match, and throws on timeout.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A left swipe moves to later pages (segments, race strategy), and a right swipe moves to the
     * controls.
     */
    private fun swipe(left: Boolean) = compose.onRoot().performTouchInput { if (left) swipeLeft() else swipeRight() }

    /**
     * Pace marks the metrics page as shown before swiping; Keep screen on confirms the controls
     * arrived.
     */
    private fun showControls() {
        waitForText("Pace")
        swipe(left = false)
        waitForText("Keep screen on")
    }

    /**
     * Unlike gpsFix in WatchAppTest, these fixes carry no time and always use longitude 13.4, so
     * only latitude moves.
     */
    private fun fix(lat: Double) = FusedLocationStandIn.deliver(Location("fused").also {
        it.latitude = lat
        it.longitude = 13.4
        it.accuracy = 5f
    })

    @Test
    fun changedGridCellIsSavedAndShownAgainAfterRecreation() {
        val first = show()
        waitForText("Time of Day")
        // Tapping a grid cell opens a picker; choosing Avg HR should store AVG_HR as the cell at
        // index 2 of the grid config.
        compose.onNodeWithText("Time of Day").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Avg HR"))
        compose.onNodeWithText("Avg HR").performClick()
        // The write must finish before the first activity is destroyed, or the recreated screen
        // could read the old grid.
        awaitUntil { runBlocking { app.loadGridConfig().first()[2] == DataField.AVG_HR } }

        first.pause().stop().destroy()
        show()
        waitForText("Avg HR")
        // The replaced field must be gone, not merely joined by the new one.
        compose.onNodeWithText("Time of Day").assertDoesNotExist()
    }

    @Test
    fun keepScreenOnIsSavedAndSetsTheWindowFlag() {
        val activity = show().get()
        showControls()
        compose.onNodeWithText("Keep screen on").performClick()
        awaitUntil { runBlocking { app.workoutDataStore.data.first()[WorkoutDataKeys.KEEP_SCREEN_ON_KEY] == true } }
        // The flag is tested with a bitwise and, because the window carries other flags too; the 5
        // s wait allows for the DataStore value to reach the window.
        compose.waitUntil(5_000) { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        compose.onNodeWithText("On").assertExists()
    }

    @Test
    fun plannedSessionShowsItsSegmentRingAndList() {
        // warmup = false starts the service straight into the running workout, with no warm-up
        // step.
        startWorkoutService(host, "session-intervals", warmup = false)
        show()
        waitForText("Distance ▼")
        // One left swipe reaches the segment page.
        swipe(left = true)
        waitForText("Warm-up")
        compose.onNodeWithText("Warm-up").performClick()
        waitForText("▶ Warm-up")
        // Selecting Warm-up marks it with ▶ and shows its remaining 1.00 km, while the 400 m reps
        // that follow are listed with ○.
        compose.onNodeWithText("1.00 km left").assertExists()
        compose.onAllNodesWithText("○ 400 m", substring = true).onFirst().assertExists()
    }

    @Test
    fun raceStrategyPageShowsTheSessionsZones() {
        runBlocking { pullRaceStrategiesFromServer(app).getOrThrow() }
        startWorkoutService(host, "session-long", warmup = false)
        show()
        waitForText("Distance ▼")
        swipe(left = true)
        // Two left swipes go past the segment page to the race strategy page.
        swipe(left = true)
        waitForText("Caffeine Gel")
        compose.onNodeWithText("Gel").assertExists()
        compose.onNodeWithText("Water").assertExists()
    }

    /** The text colours on screen, as laid out. */
    private fun textColors() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.GetTextLayoutResult), useUnmergedTree = true)
        .fetchSemanticsNodes().map { node ->
            mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }
                .single().layoutInput.style.color
        }

    @Test
    fun avgPaceTurnsGreenOnlyOnceItHasStayedWithinTheTarget() {
        // One steady segment with a target pace of 4:00 to 9:00 per km, so only the average pace
        // decides the colour.
        startWorkoutService(
            host, "session-easy", warmup = false,
            segments = """[{"order":0,"type":"STEADY","label":"Steady","targetDistanceKm":5.0,"targetPace":"4:00","targetPaceMax":"9:00"}]""",
        )
        show()
        waitForText("Distance ▼")
        fix(52.0)
        // About 90 m north of the first fix, at about 111,194.93 m per degree of latitude.
        fix(52.0 + 90 / 111_194.93)
        // 90 m: the average pace comes within 4:00-9:00 /km at 22 s and stays there until 48 s.
        fun at(seconds: Long) {
            // Advances the main looper clock by the gap between the target second and the
            // service's elapsed seconds, so calls to at must go forward in time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - host.service.metrics.value.elapsedSeconds))
            // Lets composition catch up with the new metrics before the colours are read.
            compose.waitForIdle()
        }
        at(30)
        // At 30 s, 90 m is 30 / 0.09 = 333 s per km (5:33), inside the target, yet it must still
        // show red because it has not stayed there long enough.
        assertTrue(OffPaceRed in textColors())
        assertFalse(OnPaceGreen in textColors())
        at(45)
        // At 45 s the pace is 45 / 0.09 = 500 s per km (8:20), still inside the target after
        // staying there since about 22 s, so it now shows green.
        assertTrue(OnPaceGreen in textColors())
    }
}
