package `fun`.readi.watch.ui

import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.google.android.wearable.compat.WearableActivityController
import `fun`.readi.stubs.FusedLocationStandIn
import `fun`.readi.watch.data.WorkoutDataKeys
import `fun`.readi.watch.data.workoutDataStore
import `fun`.readi.watch.ui.home.SensorWarmupScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkoutFlowTest : WatchAppTest() {

    /** From home, through the pre-workout screen and the warm-up, to the running workout. */
    private fun startIntervals() {
        tap("Intervals 3x400")
        tap("START")
        waitFor("Warming up…")
        tap("✓ Confirm start")
        waitFor("Timer")
    }

    /**
     * A right swipe on the root shows the controls page, where Finish and Discard are tapped.
     */
    private fun openControls() = compose.onRoot().performTouchInput { swipeRight() }

    @Test
    fun aPlannedSessionWarmsUpWithItsSegmentsRunsAndIsSavedWhenFinished() {
        launch()
        tap("Intervals 3x400")
        waitFor("Stay smooth on the reps.")
        waitFor("3 × 400 m @ 4:45")
        tap("START")
        waitFor("Warming up…")
        // The hosted service already holds the session id and its 7 planned segments while still
        // warming up.
        assertEquals("session-intervals", host.service.sessionId)
        assertEquals(7, host.service.segmentPlan.size)
        waitFor("Searching…")
        // The fix is sent only once the service has registered for location, because deliver
        // reaches only the callbacks registered at that moment.
        awaitCondition { FusedLocationStandIn.isRequesting() }
        gpsFix(52.0, 13.4)
        waitFor("Locked")
        wristHr(72)
        waitFor("72 bpm")

        tap("✓ Confirm start")
        waitFor("Distance ▼")
        assertTrue(host.service.metrics.value.isRunning)
        // A workout queued offline earlier is sent once this one is saved.
        app.offlineQueue.enqueue("""{"sessionId":"","startedAt":"2026-12-15T07:00:00Z"}""")
        openControls()
        tap("Finish")
        waitFor("Workout complete")
        // Two saves are expected: this workout and the queued one, with the queue empty
        // afterwards.
        awaitCondition { backend.savedWorkouts.size == 2 && !app.offlineQueue.hasPending() }
        // Index 0 is this workout, so the queued entry is sent after it.
        assertTrue(backend.savedWorkouts[0].contains("\"sessionId\":\"session-intervals\""))
        tap("Done")
        waitFor("Quick start")
    }

    @Test
    fun homeResumesTheRunningWorkoutButNotOneWhoseSaveWasQueued() {
        val activity = launch()
        startIntervals()
        gpsFix(52.0, 13.4)
        // 90 / 111,194.93 degrees of latitude puts the second fix about 90 m north of the first,
        // at about 111,194.93 m per degree.
        gpsFix(52.0 + 90 / 111_194.93, 13.4)
        waitFor("0.91")
        // Back leaves the workout screen, but the service keeps running, so home offers Resume.
        activity.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tap("Resume workout")
        waitFor("0.91")

        // With saves refused, the finished workout should land in the offline queue instead of at
        // the backend.
        backend.refuseSaves = true
        openControls()
        tap("Finish")
        waitFor("Workout complete")
        awaitCondition { app.offlineQueue.hasPending() }
        assertTrue(backend.savedWorkouts.isEmpty())

        backend.refuseSaves = false
        tap("Done")
        // Once saves are accepted again, Done leads to the queued workout being sent: one save,
        // nothing pending, and no Resume offered for it.
        awaitCondition { backend.savedWorkouts.size == 1 && !app.offlineQueue.hasPending() }
        waitFor("Today")
        assertEquals(0, compose.onAllNodesWithText("Resume workout").fetchSemanticsNodes().size)
    }

    @Test
    fun aQuickStartCanBeCancelledInWarmUpOrDiscardedWhileRunning() {
        launch()
        tap("Cycling")
        waitFor("Standalone session")
        tap("START")
        waitFor("Warming up…")
        assertTrue(host.service.metrics.value.isStandalone)
        assertEquals("CYCLING", host.service.metrics.value.sportType)
        tap("Cancel")
        waitFor("Quick start")
        // Cancelling in warm-up must also drop the location request, not only leave the screen.
        assertFalse(FusedLocationStandIn.isRequesting())

        tap("Running")
        tap("START")
        tap("✓ Confirm start")
        // Waits until the running workout is written to the DataStore, so the later null check
        // shows that Discard cleared it.
        awaitCondition { storedWorkoutState() != null }
        openControls()
        tap("Discard")
        waitFor("Quick start")
        assertNull(storedWorkoutState())
        assertEquals(0, compose.onAllNodesWithText("Resume workout").fetchSemanticsNodes().size)
    }

    @Test
    fun cancellingTheWarmUpReportsTheCancelOnce() {
        val activity = launch()
        var cancels = 0
        activity.onActivity {
            // Replaces the app's content with the warm-up screen alone, which hides itself on the
            // first cancel; a count above 1 means one tap reported twice.
            it.setContent {
                var shown by remember { mutableStateOf(true) }
                if (shown) SensorWarmupScreen(onStarted = {}, onCancelled = { cancels++; shown = false }, onPairExternalHr = {})
            }
        }
        tap("Cancel")
        compose.waitForIdle()
        assertEquals(1, cancels)
    }

    @Test
    fun closingTheAppInWarmUpStopsTheWorkout() {
        val activity = launch()
        tap("Running")
        tap("START")
        waitFor("Warming up…")
        // close destroys the activity; pumping the host lets the service react before the location
        // request is checked.
        activity.close()
        host.pump()
        assertFalse(FusedLocationStandIn.isRequesting())
    }

    @Test
    fun ambientModeShowsTheAmbientLayout() {
        launch()
        startIntervals()
        // Calls the ambient callback of the activity created last, as the system would.
        WearableActivityController.enterAmbient()
        // The uppercase label is what the check expects in the ambient layout, in place of
        // "Distance ▼" on the running screen.
        waitFor("DISTANCE")
    }

    /**
     * Blocks for one read of the stored workout state; null when none is saved.
     */
    private fun storedWorkoutState() =
        runBlocking { app.workoutDataStore.data.first()[WorkoutDataKeys.WORKOUT_STATE_KEY] }
}
