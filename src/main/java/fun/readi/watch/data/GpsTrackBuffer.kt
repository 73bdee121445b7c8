package `fun`.readi.watch.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import `fun`.readi.watch.data.model.GpsTrackPoint
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Accumulates GPS recording points during a workout.
 *
 * Points are buffered in memory and flushed to DataStore
 * periodically (every 10 points).
 *
 * Thread-safe: uses a Mutex for suspend functions and
 * synchronized blocks for the in-memory list.
 */
class GpsTrackBuffer(private val context: Context) {

    private val points = mutableListOf<GpsTrackPoint>()
    private val mutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }

    /** Number of points accumulated since last flush. */
    private var pointsSinceFlush = 0

    /** Total points currently in buffer. */
    val size: Int get() = synchronized(points) { points.size }

    /** Add a point and flush if threshold reached. */
    suspend fun addPoint(point: GpsTrackPoint) {
        val shouldFlush: Boolean
        // Counter and list change under one lock; flush runs after it because a suspend call
        // cannot run inside synchronized.
        synchronized(points) {
            points.add(point)
            pointsSinceFlush++
            shouldFlush = pointsSinceFlush >= 10
        }
        // Two concurrent adds may both pass the threshold; the second flush just rewrites a fuller
        // list.
        if (shouldFlush) {
            flush()
        }
    }

    /** Flush buffered points to DataStore. */
    suspend fun flush(): Preferences {
        // Snapshot is taken inside the mutex, so writes land in snapshot order and an older list
        // never overwrites a newer one.
        return mutex.withLock {
            val snapshot: List<GpsTrackPoint>
            synchronized(points) {
                // Points stay in memory after a flush, so each write stores the whole track.
                snapshot = points.toList()
                pointsSinceFlush = 0
            }

            val encoded = json.encodeToString(
                ListSerializer(GpsTrackPoint.serializer()),
                snapshot
            )
            context.workoutDataStore.edit { prefs ->
                prefs[WorkoutDataKeys.GPS_BUFFER_KEY] = encoded
            }
        }
    }

    /** Restore points from DataStore. */
    suspend fun restore(): List<GpsTrackPoint> {
        mutex.withLock {
            val prefs = context.workoutDataStore.data.first()
            // With no stored key, in-memory points are left untouched.
            val encoded = prefs[WorkoutDataKeys.GPS_BUFFER_KEY] ?: return emptyList()
            val restored = json.decodeFromString(
                ListSerializer(GpsTrackPoint.serializer()),
                encoded
            )
            // Replaces rather than merges. A decode failure throws before this point.
            synchronized(points) {
                points.clear()
                points.addAll(restored)
                pointsSinceFlush = 0
            }
            return restored
        }
    }

    /** Get a snapshot of all current points. */
    fun getAllPoints(): List<GpsTrackPoint> = synchronized(points) {
        points.toList()
    }

    /** Clear all points in memory and on disk. */
    suspend fun clear(): Preferences {
        return mutex.withLock {
            // Under the mutex, so no flush can rewrite the key between these two clears.
            synchronized(points) {
                points.clear()
                pointsSinceFlush = 0
            }
            context.workoutDataStore.edit { prefs ->
                prefs.remove(WorkoutDataKeys.GPS_BUFFER_KEY)
            }
        }
    }
}
