package `fun`.readi.watch.ui

import `fun`.readi.stubs.FusedLocationStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test

class WorkoutFlowTest : WatchAppTest() {

    @Test
    fun aPlannedSessionStartsTheServiceWithItsSegmentsWarmsUpAndOpensTheWorkout() {
        launch()
        tap("Intervals 3x400")
        waitFor("Stay smooth on the reps.")
        waitFor("3 × 400 m @ 4:45")
        tap("START")
        waitFor("Warming up…")
        assertEquals("session-intervals", host.service.sessionId)
        assertEquals(7, host.service.segmentPlan.size)
        waitFor("Searching…")
        gpsFix(52.0, 13.4)
        waitFor("Locked")
        wristHr(72)
        waitFor("72 bpm")

        tap("✓ Confirm start")
        awaitCondition { host.service.metrics.value.isRunning }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Warming up…").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aQuickStartWarmsUpAStandaloneWorkoutAndCancellingStopsItAndReturnsHome() {
        launch()
        tap("Cycling")
        waitFor("Standalone session")
        tap("START")
        waitFor("Warming up…")
        assertTrue(host.service.metrics.value.isStandalone)
        assertEquals("CYCLING", host.service.metrics.value.sportType)

        tap("Cancel")
        waitFor("Quick start")
        assertFalse(FusedLocationStandIn.isRequesting())
    }
}
