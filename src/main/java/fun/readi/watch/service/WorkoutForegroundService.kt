/*
 * Runs a workout in two phases. onStartCommand reads the session extras once and starts warm-up:
 * GPS, wrist HR once it is permitted, the paired-strap follower and the session-context fetch.
 * confirmStart fixes the clock and starts segment tracking, TTS, coaching, the step counter, race
 * cues, the one-second loop and the watchdog loop. Until then, fixes and HR readings update only
 * the live values, and no distance or samples are recorded. The callbacks mutate the shared fields
 * and finish with publish(), which rebuilds the metrics flow, while shutdownProviders stops
 * everything once.
 */
package `fun`.readi.watch.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.datastore.preferences.core.edit
import `fun`.readi.watch.ReadiWatchApp
import `fun`.readi.watch.data.CanonicalSport
import `fun`.readi.watch.data.GpsTrackBuffer
import `fun`.readi.watch.data.RaceStrategyCueZone
import `fun`.readi.watch.data.WorkoutDataKeys
import `fun`.readi.watch.data.composeRaceStrategyCue
import `fun`.readi.watch.data.crossedUnspokenZones
import `fun`.readi.watch.data.groupRaceStrategyZones
import `fun`.readi.watch.data.loadCachedHrZones
import `fun`.readi.watch.data.loadGpsSpeedCaps
import `fun`.readi.watch.data.loadHrAccuracyFilter
import `fun`.readi.watch.data.pairedHrDeviceFlow
import `fun`.readi.watch.data.loadRaceStrategyLeadMeters
import `fun`.readi.watch.data.lookupRaceStrategyForSession
import `fun`.readi.watch.data.saveCachedHrZones
import `fun`.readi.watch.data.toCanonicalSport
import `fun`.readi.watch.data.workoutDataStore
import `fun`.readi.watch.data.zonesToPrime
import `fun`.readi.watch.data.HrAccuracyFilter
import `fun`.readi.watch.data.model.CoachMessage
import `fun`.readi.watch.data.model.CoachingSnapshot
import `fun`.readi.watch.data.model.CompleteCoachMessage
import `fun`.readi.watch.data.model.CompleteGpsPoint
import `fun`.readi.watch.data.model.CompleteSegmentHistory
import `fun`.readi.watch.data.model.GpsTrackPoint
import `fun`.readi.watch.data.model.HrSample
import `fun`.readi.watch.data.model.HrTrack
import `fun`.readi.watch.data.model.HrZoneRange
import `fun`.readi.watch.data.model.InsightApiResponse
import `fun`.readi.watch.data.model.InsightData
import `fun`.readi.watch.data.model.LiveCoachCompleteRequest
import `fun`.readi.watch.data.model.SessionContextResponse
import `fun`.readi.watch.data.model.SessionSegmentDTO
import `fun`.readi.watch.data.model.SnapshotPaceComparison
import `fun`.readi.watch.data.model.SnapshotSegmentHistory
import `fun`.readi.watch.data.model.TopicCoveredEntry
import `fun`.readi.watch.data.model.WorkoutState
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Foreground service that runs a workout. Started by the pre-workout screens with the session's
 * extras, it warms up GPS, wrist HR and the paired strap; [confirmStart] starts the clock, the
 * planned segments, coaching and race-strategy cues; [shutdownProviders] stops everything and
 * hands the summary a [LiveCoachCompleteRequest] through [ReadiWatchApp.pendingCompleteRequest].
 * The screens bind it (possibly before it is started) and read [metrics]. Work runs on the main
 * thread; network calls and disk writes run on IO.
 */
class WorkoutForegroundService : Service() {

    /**
     * onBind returns it, so a bound screen calls this instance directly, even before
     * onStartCommand has run.
     */
    inner class LocalBinder : Binder() {
        fun getService(): WorkoutForegroundService = this@WorkoutForegroundService
    }

    private val binder = LocalBinder()

    /**
     * publish() replaces it whole each time. StateFlow skips a value equal to the current one, so
     * WorkoutMetrics equality decides whether an unchanged publish reaches collectors.
     */
    private val _metrics = MutableStateFlow(WorkoutMetrics())
    val metrics: StateFlow<WorkoutMetrics> = _metrics.asStateFlow()

    /** The planned session's flattened segments; empty for a standalone workout. */
    var segmentPlan: List<FlatSegment> = emptyList()
        private set

    /** The planned session's id; empty for a standalone workout. */
    var sessionId: String = ""
        private set

    /** HR zones from the session context, else the cached ones. */
    var hrZones: List<HrZoneRange>? = null
        private set

    /**
     * With SupervisorJob, one failing child, such as a throwing network call, does not cancel the
     * loops. shutdownProviders cancels only the children, and onDestroy ends the scope itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // One at a time, so state writes land in the order they were taken.
    private val stateWrites = Dispatchers.IO.limitedParallelism(1)
    /**
     * ignoreUnknownKeys lets server responses carry fields the models do not declare without
     * failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // From the start intent.
    private var isStandalone = false
    /**
     * Used when the intent has no sport_type. toCanonicalSport maps it for the speed cap and the
     * coaching detector.
     */
    private var sportType = "RUNNING"
    private var planTitle = ""
    private var sessionTitle = ""
    private var segments: List<SessionSegmentDTO> = emptyList()
    private var hrPermissionGranted = false

    /**
     * started makes the intent handling one-time. providersReady holds wrist HR back until GPS
     * setup is done. confirmed marks the end of warm-up. isShutDown turns later starts and a
     * second shutdown into no-ops.
     */
    private var started = false
    private var providersReady = false
    private var confirmed = false
    private var isShutDown = false

    /**
     * Each stays null until its phase starts, and shutdown only stops the ones that exist.
     */
    private var gpsProvider: GpsProvider? = null
    private var heartRateProvider: HeartRateProvider? = null
    private var bleProvider: BleHeartRateProvider? = null
    private var stepProvider: StepProvider? = null
    private var trackBuffer: GpsTrackBuffer? = null
    private var tracker: SegmentTracker? = null
    private var tts: TtsQueue? = null
    private var orchestrator: AiInsightOrchestrator? = null
    /**
     * GPS samples feed it, and the watchdog loop polls it to decide when to restart the GPS
     * provider.
     */
    private val watchdog = GpsReconnectWatchdog()

    // Session context; coaching stays off without thresholds.
    private var thresholds: EventThresholds? = null
    /**
     * The orchestrator gets these when it is built. loadSessionContext sets them before
     * thresholds, and coaching cannot start without thresholds, so the orchestrator sees the
     * session's values whenever the context supplies them.
     */
    private var minSilenceSeconds = DEFAULT_MIN_SILENCE_SECONDS
    private var maxSilenceSeconds = DEFAULT_MAX_SILENCE_SECONDS
    private var locale = "en"

    /**
     * The elapsed-realtime start drives every elapsed figure, unaffected by wall-clock changes.
     * The wall-clock copy only feeds startedAt and the saved state.
     */
    private var startElapsedMs = 0L
    private var startWallClockMs = 0L
    /**
     * The elapsed second of the last periodic save, so that onSecond saves no more often than
     * STATE_SAVE_INTERVAL_SECONDS.
     */
    private var lastSavedElapsed = 0L
    private var distanceMeters = 0.0
    private var gpsStatus = GpsStatus.ACQUIRING
    private var lastFix: GpsTrackPoint? = null
    private var lastSampleMs = 0L
    /**
     * Accepted fixes from the last PACE_HISTORY_MS, which is the window computeRollingPace works
     * over.
     */
    private val recentFixes = ArrayDeque<GpsTrackPoint>()
    private var currentPace: Double? = null
    private val recentPaces = ArrayDeque<Double>()
    /**
     * Pairs of (elapsed second, altitude), trimmed to the last 60 s for the altitude-delta field
     * of the snapshot.
     */
    private val altitudes = ArrayDeque<Pair<Int, Double>>()
    private var usingStepFallback = false
    /**
     * Steps and GPS metres counted while GPS is good. They give the personal stride used when
     * distance falls back to steps.
     */
    private var gpsSteps = 0
    private var gpsMeters = 0.0

    /**
     * Wrist readings below this sensor accuracy are ignored. Warm-up replaces the value with the
     * stored filter.
     */
    private var hrMinAccuracy = HrAccuracyFilter.MEDIUM.toSensorAccuracy()
    private var wristHr: Int? = null
    /**
     * The sums and counts grow only after confirmStart, so warm-up readings stay out of the
     * averages.
     */
    private var wristSum = 0L
    private var wristCount = 0
    private val wristSamples = mutableListOf<HrSample>()
    private var strapHr: Int? = null
    private var strapSum = 0L
    private var strapCount = 0
    private val strapSamples = mutableListOf<HrSample>()

    private val coachMessages = mutableListOf<CoachMessage>()
    private val topicsCovered = mutableListOf<TopicCoveredEntry>()
    private var raceZones: List<RaceStrategyCueZone> = emptyList()
    private var raceLeadMeters = 0
    /**
     * Keys of race zones that were already spoken or primed as passed, so each zone speaks at most
     * once.
     */
    private val spokenZones = mutableSetOf<String>()

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * The system can deliver this more than once. The extras and warm-up are handled only on the
     * first call that has an intent, while startForeground runs on every call.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!started && intent != null) {
            isStandalone = intent.getBooleanExtra("is_standalone", false)
            sportType = intent.getStringExtra("sport_type") ?: "RUNNING"
            sessionId = intent.getStringExtra("session_id").orEmpty()
            planTitle = intent.getStringExtra("plan_title").orEmpty()
            sessionTitle = intent.getStringExtra("session_title").orEmpty()
            // Missing or malformed JSON gives an empty list, and the workout then runs as one with
            // no segments.
            segments = intent.getStringExtra("segments_json")
                ?.let { raw -> runCatching { json.decodeFromString<List<SessionSegmentDTO>>(raw) }.getOrNull() }
                .orEmpty()
            segmentPlan = SegmentTracker.flattenSegments(segments)
            hrPermissionGranted = intent.getBooleanExtra("hr_permission_granted", false)
        }
        // This runs before the one-time setup and on every command. HEALTH is part of the
        // foreground type only once HR permission is granted.
        startForeground(NOTIFICATION_ID, notification(), foregroundTypes())
        if (!started && intent != null) {
            started = true
            (application as ReadiWatchApp).isWorkoutRunning.value = true
            startWarmup()
            // The warmup extra defaults to true. Passing false starts the clock straight away.
            if (!intent.getBooleanExtra("warmup", true)) confirmStart()
        }
        // Not sticky, so the system will not recreate the service with a null intent after the
        // process is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Shutdown comes before scope.cancel so the complete request is built while the collected
        // data is still held.
        shutdownProviders()
        scope.cancel()
        super.onDestroy()
    }

    /** Starts wrist HR once the permission is granted on the warm-up screen. */
    fun enableWristHr() {
        hrPermissionGranted = true
        // Re-promotes the service so its foreground types gain HEALTH now that permission exists.
        // This is skipped before start and after shutdown.
        if (started && !isShutDown) startForeground(NOTIFICATION_ID, notification(), foregroundTypes())
        // startWristHr waits for providersReady. If GPS setup has not finished, this call only
        // records the permission, and warm-up starts the sensor afterwards.
        startWristHr()
        publish()
    }

    /** Leaves warm-up: the clock, segments, coaching, race cues and the step fallback start. */
    fun confirmStart() {
        // A second call, or one after shutdown, changes nothing.
        if (confirmed || isShutDown) return
        confirmed = true
        startElapsedMs = SystemClock.elapsedRealtime()
        startWallClockMs = System.currentTimeMillis()
        // Distance counts from the first fix after the start.
        lastFix = null
        tracker = SegmentTracker(segments)
        tts = TtsQueue.create(this).also { it.setLocale(locale) }
        startCoaching()
        stepProvider = StepProvider(this).also { it.start(::onStep) }
        // The distance is captured before the asynchronous load. That way, zones behind the start
        // position are primed silent even if distance grows while the strategy loads.
        val distanceAtStart = distanceMeters
        scope.launch { loadRaceCues(distanceAtStart) }
        scope.launch {
            // It runs until shutdown cancels the scope's children; delay is where cancellation
            // takes effect.
            while (true) {
                delay(1_000L)
                onSecond()
            }
        }
        scope.launch {
            while (true) {
                delay(GpsReconnectWatchdog.TICK_MS)
                onWatchdogTick()
            }
        }
        // An immediate save, so the workout's state exists from the first second.
        saveState()
        publish()
    }

    /**
     * Stops every provider, loop, the orchestrator and TTS. When the workout was started, builds
     * the complete request and hands it to the app for the summary. Safe to call twice.
     */
    @Synchronized
    fun shutdownProviders() {
        // @Synchronized together with this flag make a second call, such as the one from onDestroy
        // after an explicit stop, return at once.
        if (isShutDown) return
        isShutDown = true
        (application as ReadiWatchApp).isWorkoutRunning.value = false
        // This cancels the loops and pending loads but keeps the scope alive; onDestroy cancels
        // the scope itself.
        scope.coroutineContext.cancelChildren()
        gpsProvider?.stop()
        heartRateProvider?.stop()
        bleProvider?.disconnect()
        stepProvider?.stop()
        orchestrator?.stop()
        tts?.shutdown()
        // Only a confirmed workout yields a summary. Leaving during warm-up does not touch
        // pendingCompleteRequest.
        if (confirmed) {
            val app = application as ReadiWatchApp
            // elapsedNow() keeps counting until this point, so the request's duration is the time
            // up to shutdown.
            app.pendingCompleteRequest = buildCompleteRequest()
            app.isStandaloneWorkout = isStandalone
        }
        // The last publish shows isRunning as false to the screens.
        publish()
    }

    // ── Warm-up ─────────────────────────────────────────────────────────

    private fun startWarmup() {
        val gps = GpsProvider(this).also { gpsProvider = it }
        trackBuffer = GpsTrackBuffer(this)
        scope.launch {
            val sport = toCanonicalSport(sportType)
            // The sport's speed cap and the stored HR accuracy filter are applied before GPS
            // starts.
            gps.applySpeedCap(loadGpsSpeedCaps().capMps(sport), sport)
            hrMinAccuracy = loadHrAccuracyFilter().toSensorAccuracy()
            try {
                gps.start(onAccepted = ::onFix, onTick = ::onGpsSample, onAvailabilityChange = ::onGpsAvailability)
            } catch (e: SecurityException) {
                Log.w(TAG, "GPS denied: ${e.message}")
                // If location permission is missing, GPS is marked unavailable and warm-up still
                // finishes.
                gpsStatus = GpsStatus.UNAVAILABLE
            }
            // This is set only after the HR accuracy filter has loaded, so wrist HR never starts
            // with the default threshold.
            providersReady = true
            if (hrPermissionGranted) startWristHr()
            publish()
        }
        // Follows the paired strap, so one paired from the warm-up streams at once.
        scope.launch {
            // distinctUntilChanged avoids reconnecting when the same device is emitted again. A
            // null device drops the old strap and leaves none.
            pairedHrDeviceFlow().distinctUntilChanged().collect { device ->
                bleProvider?.disconnect()
                strapHr = null
                bleProvider = device?.let {
                    BleHeartRateProvider(this@WorkoutForegroundService).also {
                        // When the strap disconnects, its reading is cleared so the screens stop
                        // showing a stale value.
                        it.connectAndStream(device.mac, ::onStrapBpm) { strapHr = null; publish() }
                    }
                }
                publish()
            }
        }
        scope.launch { loadSessionContext() }
        publish()
    }

    private fun startWristHr() {
        if (!providersReady || heartRateProvider != null || isShutDown) return
        heartRateProvider = HeartRateProvider(this).also { it.start(::onWristHr) }
    }

    private suspend fun loadSessionContext() {
        // A standalone workout has no session to ask about: cached zones, no coaching.
        val data = if (sessionId.isBlank()) null else runCatching {
            withContext(Dispatchers.IO) {
                val path = "/api/live-coach/session-context?sessionId=${Uri.encode(sessionId)}"
                (application as ReadiWatchApp).apiClient.get(path).use { response ->
                    val body = response.body?.string()
                    // A non-2xx status or a missing body counts as no context, not as an error.
                    if (!response.isSuccessful || body == null) null
                    else json.decodeFromString<SessionContextResponse>(body).data
                }
            }
        }.onFailure { Log.d(TAG, "session context unavailable: ${it.message}") }.getOrNull()
        val zones = data?.profile?.hrZones
        // Fresh zones are cached for standalone workouts and failed fetches later on.
        if (zones != null) withContext(Dispatchers.IO) { saveCachedHrZones(zones) }
        // Falls back to the cached zones when the fetch fails or the profile has no zones.
        hrZones = zones ?: loadCachedHrZones()
        // TTS may not exist yet during warm-up. confirmStart applies the stored locale when it
        // creates TTS.
        data?.locale?.let { locale = it; tts?.setLocale(it) }
        data?.coachingConfig?.let { config ->
            config.insightIntervalSeconds?.let { minSilenceSeconds = it.toLong() }
            config.maxSilenceSeconds?.let { maxSilenceSeconds = it.toLong() }
        }
        // Thresholds that are missing or cannot be decoded stay null, which keeps coaching off.
        thresholds = data?.eventThresholds?.let { raw ->
            runCatching { json.decodeFromJsonElement(EventThresholds.serializer(), raw) }.getOrNull()
        }
        // Starts coaching now if the workout is already confirmed; otherwise confirmStart starts
        // it.
        startCoaching()
        publish()
    }

    // ── GPS ─────────────────────────────────────────────────────────────

    private fun onFix(point: GpsTrackPoint) {
        gpsStatus = GpsStatus.LOCKED
        usingStepFallback = false
        // During warm-up, a fix only updates the GPS status and the metrics.
        if (!confirmed) return publish()
        // Each stored fix carries the heart rate selected at that moment.
        val fix = point.copy(heartRate = selectHr().currentHeartRate)
        recentFixes.addLast(fix)
        // The new fix is never older than itself minus the window, so the deque is never emptied
        // here and first() always has a value.
        while (recentFixes.first().timestamp < fix.timestamp - PACE_HISTORY_MS) recentFixes.removeFirst()
        currentPace = computeRollingPace(recentFixes.toList())
        // The deque keeps at most RECENT_PACES values for the coaching snapshot.
        currentPace?.let { recentPaces.addLast(it); if (recentPaces.size > RECENT_PACES) recentPaces.removeFirst() }
        fix.altitude?.let { altitude ->
            val at = elapsedNow().toInt()
            altitudes.addLast(at to altitude)
            // The newly added pair always survives, so first() has a value.
            while (altitudes.first().first < at - 60) altitudes.removeFirst()
        }
        // Undispatched, so the point is in the buffer before this returns; the flush goes on on IO.
        trackBuffer?.let { buffer -> scope.launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { buffer.addPoint(fix) } }
        // Distance needs two fixes. The first fix after start or after a GPS restart only sets the
        // baseline.
        val previous = lastFix
        lastFix = fix
        if (previous != null) addDistance(haversineMeters(previous.lat, previous.lon, fix.lat, fix.lon), fromGps = true)
        publish()
    }

    private fun onGpsSample() {
        lastSampleMs = SystemClock.elapsedRealtime()
        watchdog.onSampleArrived()
        // Coaching is ticked on every raw GPS sample, not only on accepted fixes.
        if (confirmed) orchestrator?.onGpsTick(elapsedNow().toLong())
    }

    private fun onGpsAvailability(available: Boolean) {
        if (!available) {
            gpsStatus = GpsStatus.UNAVAILABLE
            // Losing GPS mid-workout moves distance to steps; during warm-up only the status
            // changes.
            if (confirmed) dropToSteps()
        } else if (gpsStatus == GpsStatus.UNAVAILABLE) {
            gpsStatus = GpsStatus.ACQUIRING
        }
        publish()
    }

    private fun dropToSteps() {
        usingStepFallback = true
        // Pace is cleared because steps give no pace; it returns with the next accepted fix.
        currentPace = null
    }

    private fun onWatchdogTick() {
        // The service has no pause state, so it always passes false.
        if (watchdog.shouldAutoRestart(isPaused = false, lastSampleMs = lastSampleMs)) {
            // The provider drops its baseline on restart; so does the distance here.
            if (gpsProvider?.restart() == true) lastFix = null
            watchdog.recordAutoRestart()
            // Steps carry the distance until an accepted fix ends the fallback.
            dropToSteps()
        }
        publish()
    }

    private fun onStep() {
        if (!confirmed) return
        if (usingStepFallback) {
            // Stride from the GPS distance per step so far, else a typical running stride.
            val stride = if (gpsSteps > 0 && gpsMeters > 0.0) gpsMeters / gpsSteps else DEFAULT_STRIDE_METERS
            addDistance(stride, fromGps = false)
        } else {
            // While GPS is good, steps are only counted to learn the stride.
            gpsSteps++
        }
    }

    /**
     * Every gain in distance, from GPS or from steps, advances the segments and then the race
     * cues.
     */
    private fun addDistance(meters: Double, fromGps: Boolean) {
        distanceMeters += meters
        if (fromGps) gpsMeters += meters
        updateSegments()
        speakDueRaceCues()
        publish()
    }

    // ── Heart rate ──────────────────────────────────────────────────────

    private fun onWristHr(bpm: Int, accuracy: Int) {
        // Readings below the accuracy threshold are dropped entirely, so they are neither shown
        // nor averaged.
        if (accuracy < hrMinAccuracy) return
        wristHr = bpm
        if (confirmed) {
            wristSum += bpm
            wristCount++
            wristSamples += HrSample(elapsedNow().toInt(), bpm)
        }
        publish()
    }

    private fun onStrapBpm(bpm: Int) {
        strapHr = bpm
        if (confirmed) {
            strapSum += bpm
            strapCount++
            strapSamples += HrSample(elapsedNow().toInt(), bpm)
        }
        publish()
    }

    /**
     * HrSnapshotSource picks between wrist and strap. The result feeds the stored fixes, the zone,
     * the coaching tick and the snapshot.
     */
    private fun selectHr() =
        HrSnapshotSource.selectSnapshotHr(wristHr, wristSum, wristCount, strapHr, strapSum, strapCount)

    /**
     * Integer division rounds down: a sum of 301 over 2 readings gives 150.
     */
    private fun wristAvg() = if (wristCount > 0) (wristSum / wristCount).toInt() else null

    private fun strapAvg() = if (strapCount > 0) (strapSum / strapCount).toInt() else null

    // ── Running ─────────────────────────────────────────────────────────

    private fun elapsedNow(): Int =
        if (confirmed) ((SystemClock.elapsedRealtime() - startElapsedMs) / 1000L).toInt() else 0

    private fun avgPace(): Double? {
        val elapsed = elapsedNow()
        // Gives seconds per km. For example, 1500 s over 5000 m is 1500 / 5.0 = 300 s/km. The
        // result is null until there is both distance and time.
        return if (distanceMeters > 0.0 && elapsed > 0) elapsed / (distanceMeters / 1000.0) else null
    }

    private fun onSecond() {
        // Segments measured by duration advance here even when no distance arrives.
        updateSegments()
        val elapsed = elapsedNow().toLong()
        // Saves land at about 10, 20 and 30 s. A segment change also saves in between, without
        // moving this mark.
        if (elapsed - lastSavedElapsed >= STATE_SAVE_INTERVAL_SECONDS) {
            lastSavedElapsed = elapsed
            saveState()
        }
        publish()
    }

    private fun updateSegments() {
        val t = tracker ?: return
        // update returning true means the segment changed, which triggers an extra save.
        if (t.update(distanceMeters, elapsedNow().toLong())) saveState()
    }

    /**
     * After the last segment, currentSegment is null and the index becomes the flat segment count.
     * Without a tracker it is 0.
     */
    private fun currentIndex(): Int =
        tracker?.let { it.currentSegment()?.index ?: it.flatSegmentCount() } ?: 0

    /** Writes the running workout's state; the state is taken here, the write runs on IO. */
    private fun saveState() {
        // The state, including the coach-message JSON, is captured on the caller's thread. Only
        // encoding the state and writing it run on IO.
        val state = WorkoutState(
            sessionId = sessionId,
            planTitle = planTitle,
            sessionTitle = sessionTitle,
            segments = segments,
            startTimeMs = startElapsedMs,
            startWallClockMs = startWallClockMs,
            elapsedSeconds = elapsedNow().toLong(),
            distanceMeters = distanceMeters,
            currentSegmentIndex = currentIndex(),
            coachMessagesJson = json.encodeToString(coachMessages.map { it.toComplete() }),
            isStandalone = isStandalone,
            sportType = sportType,
        )
        // stateWrites runs one write at a time, so an older state cannot overwrite a newer one.
        scope.launch(stateWrites) {
            workoutDataStore.edit { it[WorkoutDataKeys.WORKOUT_STATE_KEY] = json.encodeToString(state) }
        }
    }

    // ── Coaching ────────────────────────────────────────────────────────

    private fun startCoaching() {
        // Needs thresholds, a confirmed start, no existing orchestrator and no shutdown. Of
        // confirmStart and loadSessionContext, whichever finishes second builds it.
        val t = thresholds ?: return
        if (!confirmed || orchestrator != null || isShutDown) return
        val detector = CoachingEventDetector(t, toCanonicalSport(sportType).toDetectorSport())
        orchestrator = AiInsightOrchestrator(
            getSnapshot = ::snapshot,
            getTick = ::tick,
            sendInsightRequest = ::requestInsight,
            onInsight = ::onInsight,
            minSilenceSeconds = minSilenceSeconds,
            maxSilenceSeconds = maxSilenceSeconds,
            detector = detector,
            scope = scope,
            getTopicsCovered = { topicsCovered.toList() },
        )
    }

    /**
     * Returns null when there is no current pace, no segment or no target. SegmentTracker uses the
     * optional max as the upper end of a range.
     */
    private fun paceComparison(): PaceComparison? {
        val pace = currentPace ?: return null
        val segment = tracker?.currentSegment()?.segment ?: return null
        val target = segment.targetPace ?: return null
        return SegmentTracker.comparePaceToTarget(pace, target, segment.targetPaceMax)
    }

    private fun tick(): GpsTick {
        val segment = tracker?.currentSegment()
        // Slower than the target range is positive, faster negative.
        val deviation = paceComparison()?.let {
            when (it.status) {
                "above" -> it.deviationSeconds
                "below" -> -it.deviationSeconds
                else -> 0.0
            }
        }
        return GpsTick(
            elapsedSeconds = elapsedNow(),
            distanceMeters = distanceMeters,
            currentPaceSecondsPerUnit = currentPace,
            avgHeartRate = selectHr().avgHeartRate?.toDouble(),
            currentSegmentIndex = currentIndex(),
            currentSegmentLabel = segment?.segment?.label.orEmpty(),
            paceDeviationSeconds = deviation,
            totalPlannedDistanceMeters = tracker?.totalPlannedDistanceMeters,
            longestRecentSessionMeters = null,
        )
    }

    private fun snapshot(): CoachingSnapshot {
        val hr = selectHr()
        return CoachingSnapshot(
            sessionId = sessionId,
            elapsedSeconds = elapsedNow(),
            distanceMeters = distanceMeters,
            currentSegmentIndex = currentIndex(),
            currentPace = currentPace,
            recentPaces = recentPaces.toList(),
            segmentHistory = tracker?.segmentHistory().orEmpty().mapIndexed { i, done ->
                SnapshotSegmentHistory(
                    segmentIndex = i,
                    label = done.segment.label,
                    targetPace = done.segment.targetPace,
                    actualPace = done.actualPace(),
                    distanceMeters = done.actualDistanceMeters,
                    durationSeconds = done.actualDurationSeconds.toDouble(),
                )
            },
            totalSegments = segmentPlan.size.takeIf { it > 0 },
            paceComparison = paceComparison()?.let {
                SnapshotPaceComparison(it.status, it.deviationSeconds, it.adherenceScore)
            },
            avgHeartRate = hr.avgHeartRate,
            currentHeartRate = hr.currentHeartRate,
            clientType = "watch",
            currentAltitudeMeters = altitudes.lastOrNull()?.second,
            altitudeDeltaMetersLast60s = AltitudeWindow.computeDeltaLast60s(altitudes.toList()),
        )
    }

    private suspend fun requestInsight(snapshot: CoachingSnapshot): InsightData? =
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(snapshot)
            (application as ReadiWatchApp).apiClient.post("/api/live-coach/insight", body).use { response ->
                val text = response.body?.string()
                if (!response.isSuccessful || text == null) null
                else json.decodeFromString<InsightApiResponse>(text).data
            }
        }

    private fun onInsight(insight: InsightData) {
        // The insight is spoken first, then recorded for the saved state and the summary.
        tts?.enqueue(insight.message, insight.priority, insight.type)
        coachMessages += CoachMessage(
            message = insight.message,
            priority = insight.priority,
            type = insight.type,
            source = SOURCE_AI,
            timestampMs = System.currentTimeMillis(),
        )
        // Tagged topics go back to the orchestrator through getTopicsCovered.
        insight.topicTag?.let { topicsCovered += TopicCoveredEntry(it, insight.message) }
        publish()
    }

    // ── Race strategy cues ──────────────────────────────────────────────

    /** Zones already behind [distanceAtStart] stay silent; the others speak as they come due. */
    private suspend fun loadRaceCues(distanceAtStart: Double) {
        // A standalone workout has no strategy to look up.
        if (sessionId.isBlank()) return
        val strategy = lookupRaceStrategyForSession(sessionId) ?: return
        raceLeadMeters = loadRaceStrategyLeadMeters(this)
        raceZones = groupRaceStrategyZones(strategy.items)
        spokenZones += zonesToPrime(raceZones, distanceAtStart, raceLeadMeters).map { it.key }
        // Speaks anything that is already due once loading ends, because distance can grow while
        // the strategy loads.
        speakDueRaceCues()
    }

    private fun speakDueRaceCues() {
        for (zone in crossedUnspokenZones(raceZones, distanceMeters, raceLeadMeters, spokenZones)) {
            // The zone is marked first, so later distance updates skip it.
            spokenZones += zone.key
            val text = composeRaceStrategyCue(zone, raceLeadMeters, locale)
            tts?.enqueue(text, priority = "high", type = TYPE_RACE_STRATEGY)
            // The trigger is the zone distance minus the lead. A zone at 10 km with a 100 m lead
            // records 9.9 km, clamped at 0 for zones nearer than the lead.
            coachMessages += CoachMessage(
                message = text,
                priority = "high",
                type = TYPE_RACE_STRATEGY,
                source = TYPE_RACE_STRATEGY,
                timestampMs = System.currentTimeMillis(),
                zoneId = zone.key,
                triggerDistanceKm = maxOf(0.0, zone.distanceKm - raceLeadMeters / 1000.0),
            )
        }
    }

    // ── Finish ──────────────────────────────────────────────────────────

    private fun buildCompleteRequest(): LiveCoachCompleteRequest = LiveCoachCompleteRequest(
        sessionId = sessionId,
        startedAt = Instant.ofEpochMilli(startWallClockMs).toString(),
        durationSeconds = elapsedNow(),
        distanceMeters = distanceMeters,
        averagePaceSecondsPerKm = avgPace() ?: 0.0,
        averageHeartRate = wristAvg(),
        coachMessages = coachMessages.map { it.toComplete() },
        segmentHistory = tracker?.segmentHistory().orEmpty().mapIndexed { i, done ->
            CompleteSegmentHistory(
                index = i,
                type = done.segment.type,
                targetPace = done.segment.targetPace,
                actualPace = done.actualPace(),
                distanceMeters = done.actualDistanceMeters,
                durationSeconds = done.actualDurationSeconds.toDouble(),
            )
        },
        gpsPoints = trackBuffer?.getAllPoints().orEmpty().map { CompleteGpsPoint(it.lat, it.lon, it.timestamp, it.altitude) },
        hrTrack = wristSamples.takeIf { it.isNotEmpty() }?.let { HrTrack(it.toList()) },
        externalAverageHeartRate = strapAvg(),
        externalHrTrack = strapSamples.takeIf { it.isNotEmpty() }?.let { HrTrack(it.toList()) },
    )

    /**
     * Seconds per km for a finished segment; null when it covered no distance.
     */
    private fun CompletedSegment.actualPace(): Double? =
        if (actualDistanceMeters > 0.0) actualDurationSeconds / (actualDistanceMeters / 1000.0) else null

    private fun CoachMessage.toComplete() = CompleteCoachMessage(
        timestamp = Instant.ofEpochMilli(timestampMs).toString(),
        message = message,
        type = type,
        priority = priority,
        source = source,
        zoneId = zoneId,
        triggerDistanceKm = triggerDistanceKm,
    )

    // ── Metrics, notification ────────────────────────────────────────────

    private fun publish() {
        // Before start, the screens preview the first planned segment; after start, the tracker's
        // current one.
        val segment = if (confirmed) tracker?.currentSegment()?.segment else segmentPlan.firstOrNull()
        _metrics.value = WorkoutMetrics(
            elapsedSeconds = elapsedNow().toLong(),
            distanceMeters = distanceMeters,
            currentPaceSecPerKm = currentPace,
            avgPaceSecPerKm = avgPace(),
            currentHeartRate = wristHr,
            avgHeartRate = wristAvg(),
            currentExternalHeartRate = strapHr,
            externalAvgHeartRate = strapAvg(),
            currentHrZone = computeCurrentZone(selectHr().currentHeartRate, hrZones),
            isRunning = confirmed && !isShutDown,
            isTtsMuted = tts?.isMuted() == true,
            currentSegmentIndex = currentIndex(),
            currentSegmentLabel = segment?.label.orEmpty(),
            currentSegmentTargetPace = listOfNotNull(segment?.targetPace, segment?.targetPaceMax).joinToString("-"),
            totalSegments = segmentPlan.size,
            coachMessageCount = coachMessages.size,
            gpsStatus = gpsStatus,
            isUsingStepFallback = usingStepFallback,
            isAiInsightAvailable = orchestrator != null,
            isAiRequestInFlight = orchestrator?.isRequestPending == true,
            sportType = sportType,
            isStandalone = isStandalone,
            segmentElapsedDistanceMeters = tracker?.segmentProgressDistanceMeters() ?: 0.0,
            segmentElapsedDurationSeconds = tracker?.segmentProgressElapsedSeconds() ?: 0L,
            sessionTitle = sessionTitle,
            hrPermissionGranted = hrPermissionGranted,
        )
    }

    /**
     * LOCATION is always included. HEALTH is added only once HR permission is granted, which is
     * why enableWristHr promotes the service again.
     */
    private fun foregroundTypes(): Int = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
        if (hrPermissionGranted) ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH else 0

    private fun notification(): Notification {
        // Creating a channel that already exists does not duplicate it, so this runs each time a
        // notification is built.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Workout", NotificationManager.IMPORTANCE_LOW),
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(sessionTitle.ifBlank { "Workout" })
            .setOngoing(true)
            .build()
    }

    /**
     * The when is exhaustive over CanonicalSport, so a new sport will not compile until it is
     * mapped here.
     */
    private fun CanonicalSport.toDetectorSport(): SportType = when (this) {
        CanonicalSport.RUNNING -> SportType.RUN
        CanonicalSport.CYCLING -> SportType.BIKE
        CanonicalSport.SWIMMING -> SportType.SWIM
    }

    companion object {
        private const val TAG = "WorkoutService"
        private const val CHANNEL_ID = "workout"
        private const val NOTIFICATION_ID = 1
        /** Used when the session context's coaching config leaves a value out. */
        private const val DEFAULT_MIN_SILENCE_SECONDS = 60L
        private const val DEFAULT_MAX_SILENCE_SECONDS = 300L
        /**
         * The stride used while no GPS-measured steps exist.
         */
        private const val DEFAULT_STRIDE_METERS = 1.0
        /**
         * The rolling-pace window: fixes older than 60 s behind the newest are dropped.
         */
        private const val PACE_HISTORY_MS = 60_000L
        private const val RECENT_PACES = 10
        /**
         * The period of the regular state save while running.
         */
        private const val STATE_SAVE_INTERVAL_SECONDS = 10L
        private const val SOURCE_AI = "ai"
        private const val TYPE_RACE_STRATEGY = "race_strategy"
    }
}
