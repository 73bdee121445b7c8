package `fun`.readi.watch.ui

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import `fun`.readi.stubs.DataLayerStandIn
import `fun`.readi.stubs.FusedLocationStandIn
import `fun`.readi.stubs.ServiceHost
import `fun`.readi.stubs.StandInBackend
import `fun`.readi.watch.MainActivity
import `fun`.readi.watch.ReadiWatchApp
import `fun`.readi.watch.clearWorkoutStore
import `fun`.readi.watch.service.WorkoutForegroundService
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The app as a person starts it: the stand-in backend, the launcher activity on a round watch, and
 * the workout service kept by [ServiceHost]. [tap] scrolls a list to the text first, as a finger would.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w227dp-h227dp-small-notlong-round-watch-xhdpi-keyshidden-nonav")
abstract class WatchAppTest {
    /** Effects run on the main thread, as on a device, not where a background task resumes them. */
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    protected lateinit var backend: StandInBackend
    protected lateinit var host: ServiceHost<WorkoutForegroundService>
    protected val app: ReadiWatchApp get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startStandIns() {
        backend = StandInBackend().start()
        DataLayerStandIn.reset()
        FusedLocationStandIn.reset()
        val sensors = app.getSystemService(SensorManager::class.java)!!
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE))
        clearWorkoutStore(app)
        host = ServiceHost(app, WorkoutForegroundService::class.java)
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BODY_SENSORS,
            Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
        )
    }

    @After
    fun stopStandIns() {
        backend.shutdown()
    }

    /** Starts the launcher activity, signed in with a fresh token unless [signedIn] is false. */
    protected fun launch(signedIn: Boolean = true): ActivityScenario<MainActivity> {
        if (signedIn) app.authManager.storeToken(backend.issueToken())
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** A GPS fix through the fused-location stand-in. */
    protected fun gpsFix(lat: Double, lon: Double) = FusedLocationStandIn.deliver(
        Location("fused").also {
            it.latitude = lat
            it.longitude = lon
            it.accuracy = 5f
            it.time = System.currentTimeMillis()
        },
    )

    /** A wrist heart-rate reading through Robolectric's sensor manager. */
    protected fun wristHr(bpm: Int) {
        val sensors = app.getSystemService(SensorManager::class.java)!!
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_HEART_RATE)!!)
                .setValues(floatArrayOf(bpm.toFloat())).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                .setTimestamp(1L).build(),
        )
    }

    /** Waits for [text], scrolling to it; with [placed], a node only composed ahead of the list does not count. */
    protected fun waitFor(text: String, timeoutMs: Long = 10_000, placed: Boolean = false): SemanticsNodeInteraction {
        try {
            compose.waitUntil(timeoutMs) {
                host.pump()
                found(text, placed) || scrollTo(text, placed)
            }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("'$text' not on screen:\n" + compose.onRoot().printToString(), e)
        }
        return compose.onNodeWithText(text, substring = true)
    }

    /**
     * Waits for work off the main thread (the stand-in's answers, DataStore writes), running the main
     * looper where that work hands its results back.
     */
    protected fun awaitCondition(condition: () -> Boolean) = compose.waitUntil(10_000) {
        host.pump()
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    protected fun tap(text: String) {
        waitFor(text).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        host.pump()
    }

    /** Scrolls the screen's list to [text] in small, slow swipes, as a finger would. */
    private fun scrollTo(text: String, placed: Boolean): Boolean {
        val list = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        if (list.fetchSemanticsNodes().isEmpty()) return false
        for (step in listOf(-120f, 120f)) {
            repeat(8) {
                list[0].performTouchInput { swipe(center, center.copy(y = center.y + step), 600) }
                if (found(text, placed)) return true
            }
        }
        return false
    }

    /** Whether a node shows [text]; with [placed], only one placed on the screen counts. */
    private fun found(text: String, placed: Boolean): Boolean {
        val nodes = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes()
        if (!placed) return nodes.isNotEmpty()
        val screen = compose.onRoot().fetchSemanticsNode().boundsInRoot
        return nodes.any { it.layoutInfo.isPlaced && it.boundsInRoot.overlaps(screen) }
    }
}
