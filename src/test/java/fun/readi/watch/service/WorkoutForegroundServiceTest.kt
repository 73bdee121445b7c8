/*
 * Exercises the workout foreground service inside a service host, with Robolectric shadows for
 * sensors, Bluetooth and speech and test versions of fused location and the backend. Helpers
 * advance the main looper after delivering GPS fixes, sensor events and strap notifications, so
 * each assertion on the metrics sees the state after that input was handled. A workout goes from
 * start, where only GPS and HR are shown, through confirmStart, which begins counting, to finish,
 * discard or stop. The tests check distances, paces, HR averages and zones, segments, spoken cues,
 * the complete request and cleanup along that path.
 */
package `fun`.readi.watch.service

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import `fun`.readi.stubs.FusedLocationStandIn
import `fun`.readi.stubs.ServiceHost
import `fun`.readi.stubs.StandInBackend
import `fun`.readi.watch.ReadiWatchApp
import `fun`.readi.watch.awaitUntil
import `fun`.readi.watch.clearWorkoutStore
import `fun`.readi.watch.startWorkoutService
import `fun`.readi.watch.data.GpsSpeedCaps
import `fun`.readi.watch.data.HrAccuracyFilter
import `fun`.readi.watch.data.PairedHrDevice
import `fun`.readi.watch.data.WorkoutDataKeys
import `fun`.readi.watch.data.model.LiveCoachCompleteRequest
import `fun`.readi.watch.data.model.WorkoutState
import `fun`.readi.watch.data.pullRaceStrategiesFromServer
import `fun`.readi.watch.data.saveGpsSpeedCaps
import `fun`.readi.watch.data.saveHrAccuracyFilter
import `fun`.readi.watch.data.savePairedHrDevice
import `fun`.readi.watch.data.saveRaceStrategyLeadMeters
import `fun`.readi.watch.data.workoutDataStore
import `fun`.readi.watch.ui.workout.discardWorkout
import `fun`.readi.watch.ui.workout.stopWorkoutService
import java.time.Duration
import java.time.Instant
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class WorkoutForegroundServiceTest {
    private lateinit var backend: StandInBackend
    private lateinit var app: ReadiWatchApp
    private lateinit var host: ServiceHost<WorkoutForegroundService>
    private lateinit var sensors: SensorManager
    private lateinit var bluetooth: BluetoothAdapter
    /**
     * Heart-rate and step sensors, registered with the sensor manager in setUp so the service
     * finds them.
     */
    private val hrSensor = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE)
    private val stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR)
    /**
     * Latitude and timestamp of the last fix; fix moves both forward, so consecutive fixes are a
     * known distance and time apart.
     */
    private var lat = 52.0
    private var fixTime = 1_765_000_000_000L
    private val service get() = host.service
    private val metrics get() = host.service.metrics.value

    @Before
    fun setUp() {
        backend = StandInBackend().start()
        app = ApplicationProvider.getApplicationContext()
        clearWorkoutStore(app)
        FusedLocationStandIn.reset()
        app.authManager.storeToken(backend.issueToken())
        // Location, body-sensor and Bluetooth permissions are granted up front; HR use is still
        // controlled by hrGranted on start.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BODY_SENSORS,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
        )
        sensors = app.getSystemService(SensorManager::class.java)!!
        shadowOf(sensors).addSensor(hrSensor)
        shadowOf(sensors).addSensor(stepSensor)
        bluetooth = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(bluetooth).setEnabled(true)
        host = ServiceHost(app, WorkoutForegroundService::class.java)
    }

    @After
    fun tearDown() = backend.shutdown()

    /**
     * An empty session id starts a standalone workout with no plan.
     */
    private fun start(sessionId: String = "", hrGranted: Boolean = true) = startWorkoutService(host, sessionId, hrGranted)

    private fun stop() {
        app.stopService(Intent(app, WorkoutForegroundService::class.java))
        host.pump()
    }

    /**
     * Idling for zero seconds runs only what is already due on the main looper.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Waits [seconds], then delivers a fix [meters] north of the previous one. */
    private fun fix(meters: Double, seconds: Long, accuracy: Float = 5f, speed: Float? = null) {
        idle(seconds)
        // Converts the metres into a latitude step at a fixed longitude, so each fix lies due
        // north of the one before.
        lat += meters / 111_194.93
        fixTime += seconds * 1000
        FusedLocationStandIn.deliver(Location("fused").also {
            it.latitude = lat
            it.longitude = 13.4
            it.accuracy = accuracy
            it.time = fixTime
            // Speed is set only when given, so a fix without it reports no speed.
            speed?.let { s -> it.speed = s }
        })
        idle()
    }

    /**
     * Each fix is 90 m on and 20 s later; n fixes give (n - 1) x 90 m, because the first only sets
     * the start point.
     */
    private fun run(fixes: Int) = repeat(fixes) { fix(90.0, 20) }

    /**
     * Each event carries one value and, by default, high accuracy, which passes the accuracy
     * filter.
     */
    private fun sense(sensor: Sensor, value: Float, accuracy: Int = SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(value))
                .setAccuracy(accuracy).setTimestamp(1L).build(),
        )
        idle()
    }

    private fun pairStrap() = runBlocking { app.savePairedHrDevice(PairedHrDevice(STRAP, "Polar H10")) }

    /** The paired strap notifies a reading over its GATT connection. */
    private fun strap(bpm: Int) {
        // The service opens its GATT connection asynchronously, so the helper waits for one before
        // notifying on the newest.
        awaitUntil { shadowOf(bluetooth.getRemoteDevice(STRAP)).bluetoothGatts.isNotEmpty() }
        val gatt = shadowOf(bluetooth.getRemoteDevice(STRAP)).bluetoothGatts.last()
        val measurement = BluetoothGattCharacteristic(BleHeartRateProvider.HEART_RATE_MEASUREMENT_UUID, 0, 0)
        // A zero flags byte followed by the bpm in one byte is the 8-bit form of the Bluetooth
        // heart-rate measurement.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, measurement, byteArrayOf(0, bpm.toByte()))
        idle()
    }

    /**
     * Readies the speech engine created last, so it must run after the service has created its
     * engine.
     */
    private fun ttsReady(): ShadowTextToSpeech =
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).also { it.onInitListener.onInit(TextToSpeech.SUCCESS) }

    /** Finishes as the workout screen does and returns what the summary receives. */
    private fun finish(): LiveCoachCompleteRequest {
        var done = false
        // The stop runs on the application scope, as the screen's would, and its completion
        // callback ends the wait.
        app.applicationScope.launch { stopWorkoutService(service) { done = true } }
        awaitUntil { done }
        return app.pendingCompleteRequest!!
    }

    private fun storedState() = runBlocking { app.workoutDataStore.data.first()[WorkoutDataKeys.WORKOUT_STATE_KEY] }

    @Test
    fun warmUpShowsGpsAndHrButRunsNothingAndCancellingHandsNothingOver() {
        // HR permission is withheld, so wrist readings are ignored until enableWristHr.
        start(hrGranted = false)
        assertEquals(GpsStatus.ACQUIRING, metrics.gpsStatus)
        fix(0.0, 1)
        // Two fixes give a lock; before confirmStart they add no distance.
        fix(30.0, 5)
        assertEquals(GpsStatus.LOCKED, metrics.gpsStatus)
        sense(hrSensor, 140f)
        assertNull(metrics.currentHeartRate)
        FusedLocationStandIn.setAvailable(false)
        idle()
        assertEquals(GpsStatus.UNAVAILABLE, metrics.gpsStatus)

        service.enableWristHr()
        sense(hrSensor, 140f)
        assertEquals(140, metrics.currentHeartRate)
        assertTrue(metrics.hrPermissionGranted)
        assertNull(metrics.avgHeartRate)
        assertFalse(metrics.isRunning)
        assertEquals(0.0, metrics.distanceMeters, 0.0)
        assertEquals(0L, metrics.elapsedSeconds)

        // Stopping before confirmStart hands over no complete request and ends location updates.
        stop()
        assertNull(app.pendingCompleteRequest)
        assertFalse(FusedLocationStandIn.isRequesting())
    }

    @Test
    fun gpsFixesGiveDistanceAndPacesAndBadOrTooFastFixesAreNotCounted() {
        runBlocking { app.saveGpsSpeedCaps(GpsSpeedCaps(12, 80, 10)) }
        start()
        service.confirmStart()
        assertTrue(metrics.isRunning)
        // Ten fixes 20 m and 5 s apart: 9 x 20 = 180 m, 4 m/s is 250 s/km, and 50 s over 0.18 km
        // is about 278 s/km on average.
        repeat(10) { fix(20.0, 5) }
        assertEquals(180.0, metrics.distanceMeters, 0.01)
        assertEquals(250.0, metrics.currentPaceSecPerKm!!, 0.5)
        assertEquals(50 / 0.18, metrics.avgPaceSecPerKm!!, 0.5)
        assertEquals(50L, metrics.elapsedSeconds)

        // The fix with 30 m accuracy is rejected, and the 4 m/s one is 14.4 km/h, above the saved
        // 12 km/h cap.
        fix(20.0, 5, accuracy = 30f)
        fix(20.0, 5, speed = 4f) // above the stored 12 km/h cap, below the default one
        assertEquals(180.0, metrics.distanceMeters, 0.01)
        // After a stretch of poor fixes the next good one is over 100 m on, but within the cap.
        repeat(8) { fix(12.0, 5, accuracy = 30f) }
        fix(12.0, 5)
        // The good fix is 20 + 20 + 8 x 12 + 12 = 148 m from the last counted one and 55 s after
        // it, about 9.7 km/h, so 180 + 148 = 328 m.
        assertEquals(328.0, metrics.distanceMeters, 0.01)
    }

    @Test
    fun wristAndStrapReadingsGiveHrAveragesAndTheZone() {
        // The high filter drops the medium-accuracy wrist reading below.
        runBlocking { app.saveHrAccuracyFilter(HrAccuracyFilter.HIGH) }
        pairStrap()
        start("session-intervals")
        awaitUntil { service.hrZones != null }
        // Strap readings before confirmStart are shown but not averaged.
        strap(110)
        assertEquals(110, metrics.currentExternalHeartRate)
        assertNull(metrics.externalAvgHeartRate)

        service.confirmStart()
        sense(hrSensor, 150f)
        sense(hrSensor, 90f, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
        assertEquals(150, metrics.currentHeartRate)
        strap(160)
        sense(hrSensor, 160f)
        assertEquals(160, metrics.currentHeartRate)
        // Wrist average (150 + 160) / 2 = 155, with the 90 dropped; the strap average so far
        // counts only 160.
        assertEquals(155, metrics.avgHeartRate)
        assertEquals(160, metrics.externalAvgHeartRate)
        assertEquals(4, metrics.currentHrZone)
        strap(120) // the strap's reading picks the zone
        assertEquals(2, metrics.currentHrZone)
        // Strap average (160 + 120) / 2 = 140; zone 4 at 160 and zone 2 at 120 come from the zones
        // the session loaded.
        assertEquals(140, metrics.externalAvgHeartRate)

        // The strap drops the link on a binder thread; the drop is handled on the main thread.
        val gatt = shadowOf(bluetooth.getRemoteDevice(STRAP)).bluetoothGatts.last()
        val callback = shadowOf(gatt).gattCallback
        // The callbacks run on a plain thread, standing in for the binder thread.
        thread {
            callback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED)
            callback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED)
        }.join()
        // Right after the drop the reading remains, since the handling is posted to the main
        // looper; idling then clears it.
        assertEquals(120, metrics.currentExternalHeartRate)
        idle()
        assertNull(metrics.currentExternalHeartRate)
    }

    @Test
    fun plannedSegmentsAdvanceWithDistance() {
        start("session-intervals")
        service.confirmStart()
        // The intervals plan has seven segments and starts in the warm-up.
        assertEquals(7, metrics.totalSegments)
        assertEquals("Warm-up", metrics.currentSegmentLabel)
        // 1080 m puts the workout in the second segment with its pace range; 450 m more reaches
        // the recovery.
        run(13) // 12 x 90 m after the first fix
        assertEquals(1, metrics.currentSegmentIndex)
        assertEquals("400 m", metrics.currentSegmentLabel)
        assertEquals("4:45-5:00", metrics.currentSegmentTargetPace)
        run(5)
        assertEquals(2, metrics.currentSegmentIndex)
        assertEquals("Recovery", metrics.currentSegmentLabel)
    }

    @Test
    fun aCoachingEventAsksTheServerAndItsInsightIsSpoken() {
        start("session-intervals")
        service.confirmStart()
        // The engine is ready before any cue, so the insight can be spoken.
        val tts = ttsReady()
        awaitUntil { metrics.isAiInsightAvailable }
        // Two 90 m steps in 40 s are 180 m at about 222 s/km, far faster than 390 s/km, which is
        // the pace surge the server is asked about.
        run(3) // far quicker than the warm-up's 6:30 target for 20 s
        awaitUntil { tts.spokenTextList.isNotEmpty() }
        // Exactly one insight request was sent; its body carries the session id and the trigger
        // type.
        val snapshot = Json.parseToJsonElement(backend.insightRequests.single()).jsonObject
        assertEquals("session-intervals", snapshot.getValue("sessionId").jsonPrimitive.content)
        assertEquals("pace_surge", snapshot.getValue("trigger").jsonObject.getValue("type").jsonPrimitive.content)
        assertTrue(tts.spokenTextList.single().startsWith("That surge puts you"))
        assertEquals(1, metrics.coachMessageCount)
    }

    @Test
    fun aRaceStrategyZoneIsSpokenOnceAtItsLeadDistance() {
        runBlocking {
            // Fills the strategy cache and sets a 200 m lead before start, so the zone at 4.0 km
            // cues at 3800 m.
            pullRaceStrategiesFromServer(app).getOrThrow()
            saveRaceStrategyLeadMeters(app, 200)
        }
        start("session-long")
        service.confirmStart()
        val tts = ttsReady()
        val cue = "In 200 metres, take a gel and water."
        run(43) // 3780 m
        // At 3780 m the cue point is not reached yet; by 4320 m it is passed and the cue was
        // spoken exactly once.
        assertFalse(cue in tts.spokenTextList)
        run(6) // 4320 m
        assertEquals(1, tts.spokenTextList.count { it == cue })

        val message = finish().coachMessages.single { it.source == "race_strategy" }
        assertEquals(cue, message.message)
        assertEquals("4.0", message.zoneId)
        // The trigger distance is 4.0 - 0.2 = 3.8 km.
        assertEquals(3.8, message.triggerDistanceKm!!, 1e-9)
    }

    @Test
    fun finishingHandsTheAppTheCompleteRequestAndStopsEverything() {
        pairStrap()
        start("session-intervals")
        service.confirmStart()
        awaitUntil { metrics.isAiInsightAvailable }
        val tts = ttsReady()
        sense(hrSensor, 150f)
        strap(130)
        // 13 fixes: 12 x 90 = 1080 m over 13 x 20 = 260 s, giving 260 / 1.08 s/km and 13 GPS
        // points.
        run(13)
        awaitUntil { metrics.coachMessageCount > 0 }

        val request = finish()
        assertEquals("session-intervals", request.sessionId)
        assertTrue(Instant.parse(request.startedAt) <= Instant.now())
        assertEquals(260, request.durationSeconds)
        assertEquals(1080.0, request.distanceMeters, 0.01)
        assertEquals(260 / 1.08, request.averagePaceSecondsPerKm, 0.01)
        assertEquals(150, request.averageHeartRate)
        // One wrist and one strap sample, each taken after confirmStart.
        assertEquals(listOf(150), request.hrTrack!!.samples.map { it.bpm })
        assertEquals(130, request.externalAverageHeartRate)
        assertEquals(listOf(130), request.externalHrTrack!!.samples.map { it.bpm })
        assertEquals(listOf("WARMUP"), request.segmentHistory.map { it.type })
        assertEquals(1080.0, request.segmentHistory.single().distanceMeters, 0.01)
        assertEquals(13, request.gpsPoints!!.size)
        assertEquals("ai", request.coachMessages.first().source)
        // A session id was given, so the workout is not standalone.
        assertFalse(app.isStandaloneWorkout)

        // Shutting the providers down keeps the handed-over request as the same object and
        // releases location, sensors and speech.
        service.shutdownProviders()
        assertSame(request, app.pendingCompleteRequest)
        assertFalse(FusedLocationStandIn.isRequesting())
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        assertTrue(tts.isShutdown)
        assertFalse(metrics.isRunning)
    }

    @Test
    fun discardingClearsTheStoredStateForGood() {
        start()
        service.confirmStart()
        // Ten seconds give the periodic save a chance to store the state; the empty session id
        // marks it standalone.
        idle(10)
        awaitUntil { storedState() != null }
        assertTrue(Json.decodeFromString<WorkoutState>(storedState()!!).isStandalone)

        var done = false
        app.applicationScope.launch { discardWorkout(service, app) { done = true } }
        awaitUntil { done }
        // Another 30 s of idling and 20 polls 25 ms apart must all find no state, so no loop
        // writes it back after the discard.
        idle(30) // the stopped loops write nothing more
        repeat(20) { Thread.sleep(25); assertNull(storedState()) }
        val old = service
        stop()
        // After stop the host holds a new service instance.
        assertNotSame(old, service)
    }

    @Test
    fun whenGpsDropsStepsCarryTheDistanceAndTheSilentProviderIsRestarted() {
        start()
        service.confirmStart()
        fix(0.0, 5)
        // Twenty steps followed by 10 m of GPS give a stride of 0.5 m per step.
        repeat(20) { sense(stepSensor, 1f) }
        fix(10.0, 5) // 10 m over 20 steps
        FusedLocationStandIn.setAvailable(false)
        idle()
        assertTrue(metrics.isUsingStepFallback)
        repeat(4) { sense(stepSensor, 1f) }
        // With GPS unavailable, 4 steps x 0.5 m = 2 m, so 10 + 2 = 12 m.
        assertEquals(12.0, metrics.distanceMeters, 1e-6)

        idle(40)
        // 40 s without fixes restarts the provider, which makes the second location request.
        assertEquals(2, FusedLocationStandIn.requestCount())
        // The first fix after the gap is 50 m on yet adds nothing, and GPS is locked again.
        fix(50.0, 1) // no distance across the gap
        assertEquals(12.0, metrics.distanceMeters, 1e-6)
        assertFalse(metrics.isUsingStepFallback)
        assertEquals(GpsStatus.LOCKED, metrics.gpsStatus)
    }

    @Test
    fun aStandaloneRunUsesTheZonesCachedFromASessionAndHasNoCoaching() {
        // A session run loads and caches its zones; the later standalone run reuses them.
        start("session-intervals")
        awaitUntil { service.hrZones != null }
        val zones = service.hrZones
        stop()

        start()
        service.confirmStart()
        awaitUntil { service.hrZones != null }
        assertEquals(zones, service.hrZones)
        run(4)
        // Four fixes in a standalone run bring no insight and send no requests.
        assertFalse(metrics.isAiInsightAvailable)
        assertTrue(backend.insightRequests.isEmpty())
    }

    private companion object {
        const val STRAP = "AA:BB:CC:DD:EE:FF"
    }
}
