/*
 * Checks how the watch syncs settings with a test backend: pulling strategies, lead distance,
 * speed caps and landmark preferences after sign-in, pushing landmark changes, replaying queued
 * workout saves and rejecting out-of-range values. Every test starts with an empty workout store
 * and a token the fresh backend issued, so calls are authorised without going through sign-in
 * first.
 */
package `fun`.readi.watch.data

import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import `fun`.readi.stubs.StandInBackend
import `fun`.readi.watch.ReadiWatchApp
import `fun`.readi.watch.auth.AuthState
import `fun`.readi.watch.awaitUntil
import `fun`.readi.watch.clearWorkoutStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerSyncTest {
    private lateinit var backend: StandInBackend
    private lateinit var app: ReadiWatchApp

    @Before
    fun setUp() {
        backend = StandInBackend().start()
        app = ApplicationProvider.getApplicationContext()
        clearWorkoutStore(app)
        app.authManager.storeToken(backend.issueToken())
    }

    @After
    fun tearDown() = backend.shutdown()

    /**
     * The launch-time check is what triggers the pulls in the first test; the wait ends once the
     * state is signed in.
     */
    private fun signIn() {
        app.authManager.validateOnLaunch()
        awaitUntil { app.authManager.authState.value is AuthState.Authenticated }
    }

    @Test
    fun signingInPullsStrategiesLeadDistanceSpeedCapsAndLandmarkPrefs() {
        backend.leadDistanceMeters = 150
        backend.gpsCaps = mapOf("RUNNING" to 20, "CYCLING" to 60, "SWIMMING" to 6)
        backend.setLandmarkPrefs(enabled = false, onlySportsRelated = true)

        signIn()

        // Loads are suspend calls, so each poll blocks on them; the first wait covers the strategy
        // cache and the caps, the later ones the lead distance and preferences, which may land at
        // different moments.
        awaitUntil { runBlocking { app.loadRaceStrategyCache().isNotEmpty() && app.loadGpsSpeedCaps().runningKmh == 20 } }
        runBlocking {
            // The long session's strategy has three items, at 4, 4 and 8 km, as the backend serves
            // them.
            assertEquals(listOf(4.0, 4.0, 8.0), app.lookupRaceStrategyForSession("session-long")!!.items.map { it.distanceKm })
            awaitUntil { runBlocking { loadRaceStrategyLeadMeters(app) == 150 } }
            assertEquals(GpsSpeedCaps(20, 60, 6), app.loadGpsSpeedCaps())
            awaitUntil { runBlocking { app.loadLandmarkCommentaryPrefs() == LandmarkCommentaryPrefs(false, true) } }
        }
    }

    @Test
    fun landmarkChangeIsPushedAndAFailedPushIsRetriedByTheNextPull() = runBlocking {
        assertTrue(pushLandmarkCommentaryPrefsToServer(app, LandmarkCommentaryPrefs(false, false)).isSuccess)
        assertEquals(false to false, backend.landmarkPrefs())

        // The push with the backend down fails and leaves the local value marked dirty.
        backend.shutdown()
        val local = LandmarkCommentaryPrefs(true, true)
        app.saveLandmarkCommentaryPrefs(local)
        assertTrue(pushLandmarkCommentaryPrefsToServer(app, local).isFailure)
        assertTrue(app.isLandmarkCommentaryDirty())

        // The restarted backend gets a token of its own before the pull.
        backend = StandInBackend().start()
        app.authManager.storeToken(backend.issueToken())
        // Because the local value is dirty, the pull returns it rather than the server's, pushes
        // it, and clears the flag.
        assertEquals(local, pullLandmarkCommentaryPrefsFromServer(app).getOrThrow())
        assertEquals(true to true, backend.landmarkPrefs())
        assertFalse(app.isLandmarkCommentaryDirty())
    }

    @Test
    fun queuedSaveIsReplayedWhenTheNetworkReturns() {
        app.offlineQueue.enqueue("""{"sessionId":"session-intervals","startedAt":"2026-12-16T07:00:00Z"}""")
        // The refused save keeps the entry queued.
        backend.refuseSaves = true
        runBlocking { app.offlineQueue.retryPending(app.apiClient) }
        assertTrue(app.offlineQueue.hasPending())

        backend.refuseSaves = false
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        // Losing and then regaining the network is what starts the replay; the main looper is
        // idled between so the loss is handled before the return.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }

        awaitUntil { backend.savedWorkouts.size == 1 && !app.offlineQueue.hasPending() }
        assertTrue(backend.savedWorkouts.single().contains("session-intervals"))
    }

    @Test
    fun outOfRangeServerValuesAreNotStored() = runBlocking {
        // A running cap of 2 and a lead of 900 m are both rejected, so each pull fails and the
        // stored defaults stay.
        backend.gpsCaps = mapOf("RUNNING" to 2, "CYCLING" to 60, "SWIMMING" to 6)
        backend.leadDistanceMeters = 900

        assertTrue(pullGpsSpeedCapsFromServer(app).isFailure)
        assertTrue(pullRaceStrategySettingsFromServer(app).isFailure)

        assertEquals(GpsSpeedCaps.default(), app.loadGpsSpeedCaps())
        assertEquals(DEFAULT_ZONE_LEAD_DISTANCE_METERS, loadRaceStrategyLeadMeters(app))
    }
}
