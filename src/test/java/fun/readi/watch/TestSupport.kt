package `fun`.readi.watch

import android.content.Intent
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import `fun`.readi.stubs.FusedLocationStandIn
import `fun`.readi.stubs.ServiceHost
import `fun`.readi.watch.data.workoutDataStore
import `fun`.readi.watch.service.WorkoutForegroundService
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper (where the app's Main-dispatcher work and Task listeners run) until
 * [condition] holds, while IO work goes on in its own threads.
 */
fun awaitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/**
 * The workout DataStore is one instance for the whole test JVM, so each test starts by emptying it.
 */
fun clearWorkoutStore(context: android.content.Context) = kotlinx.coroutines.runBlocking {
    context.workoutDataStore.edit { it.clear() }
}

/**
 * Starts the workout service as the pre-workout screens do, in warm-up unless [warmup] is false; a
 * planned session sends its segments.
 */
fun startWorkoutService(
    host: ServiceHost<WorkoutForegroundService>,
    sessionId: String = "",
    hrGranted: Boolean = false,
    warmup: Boolean = true,
    segments: String = if (sessionId.isEmpty()) "[]" else runBlocking {
        val plans = ApplicationProvider.getApplicationContext<ReadiWatchApp>().planRepository
        plans.fetchPlanView("plan-1").getOrThrow()
        Json.encodeToString(plans.findSessionById(sessionId)!!.segments)
    },
) {
    val app = ApplicationProvider.getApplicationContext<ReadiWatchApp>()
    app.startForegroundService(
        Intent(app, WorkoutForegroundService::class.java)
            .putExtra("is_standalone", sessionId.isEmpty())
            .putExtra("session_id", sessionId)
            .putExtra("segments_json", segments)
            .putExtra("hr_permission_granted", hrGranted)
            .putExtra("warmup", warmup),
    )
    host.pump()
    awaitUntil { FusedLocationStandIn.isRequesting() }
}
