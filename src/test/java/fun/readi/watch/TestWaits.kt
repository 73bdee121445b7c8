package `fun`.readi.watch

import android.os.Looper
import androidx.datastore.preferences.core.edit
import `fun`.readi.watch.data.workoutDataStore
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
