package `fun`.readi.watch.data

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Completed-workout bodies that could not be saved, one file each, kept across restarts until
 * [retryPending] delivers them to `/api/live-coach/complete`.
 */
class OfflineQueue(context: Context) {

    private val dir = File(context.filesDir, "offline_queue")
    private val retryLock = Mutex()

    @Synchronized
    fun enqueue(body: String) {
        dir.mkdirs()
        // The time prefix keeps replay in the order the workouts were queued.
        File(dir, "${System.currentTimeMillis()}-${System.nanoTime()}.json").writeText(body)
    }

    fun hasPending(): Boolean = pending().isNotEmpty()

    /**
     * Posts each queued body in order; the ones the server accepts are removed, the others stay
     * for the next retry.
     */
    suspend fun retryPending(apiClient: ReadiApiClient) = retryLock.withLock {
        for (file in pending()) {
            val saved = try {
                apiClient.post(ENDPOINT, file.readText()).use { it.isSuccessful }
            } catch (e: Exception) {
                Log.w(TAG, "retry failed: ${e.message}")
                false
            }
            if (saved) file.delete()
        }
    }

    @Synchronized
    private fun pending(): List<File> = dir.listFiles()?.sortedBy { it.name }.orEmpty()

    private companion object {
        const val TAG = "OfflineQueue"
        const val ENDPOINT = "/api/live-coach/complete"
    }
}
