/*
 * Fetches the race-strategy zone lead distance from the server on the IO dispatcher, validates it,
 * stores it locally and returns the meters as a Result. Each failing step throws inside
 * runCatching, so it becomes a logged failure instead of an exception: no session token, a non-2xx
 * status, an empty body, bad JSON or an out-of-range value. Cancellation is rethrown instead.
 */
package `fun`.readi.watch.data

import android.content.Context
import android.util.Log
import `fun`.readi.watch.ReadiWatchApp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Response

internal suspend fun pullRaceStrategySettingsFromServer(context: Context): Result<Int> =
    withContext(Dispatchers.IO) {
        runCatching {
            val app = (context.applicationContext as? ReadiWatchApp)
                ?: error("expected ReadiWatchApp application context")
            val token = app.authManager.getToken()
            if (token.isNullOrBlank()) error("skipped — no session token")
            app.apiClient.get(ENDPOINT).use { r ->
                if (!r.isSuccessful) {
                    error("non-2xx ${r.code}")
                }
                // peekBody reads at most MAX_BODY_BYTES (64 KiB), so a longer body is cut off at
                // that size.
                val body = r.peekBody(MAX_BODY_BYTES).string()
                if (body.isEmpty()) {
                    error("empty body")
                }
                val meters = parseLeadDistanceResponse(body)
                // Saving runs only after parsing and the range check pass, so a rejected response
                // never reaches the stored value.
                saveRaceStrategyLeadMeters(context, meters)
                meters
            }
        }.onFailure { e ->
            if (e is CancellationException) throw e
            Log.w(TAG, "pull failed: ${e.message}")
        }
    }

private const val TAG = "RaceStrategySettingsSync"

private const val ENDPOINT = "/api/app-config/race-strategy"

private const val LEAD_MIN_METERS = 25

private const val LEAD_MAX_METERS = 500

private val json = Json { ignoreUnknownKeys = true }

// Upper bound on how much of the response body is read.
private const val MAX_BODY_BYTES = 64L * 1024L

internal fun parseLeadDistanceResponse(body: String): Int {
    val parsed = json.decodeFromString<RaceStrategySettingsGetResponse>(body)
    val meters = parsed.data.zoneLeadDistanceMeters
    // Both bounds are inclusive: 25 and 500 pass, while 501 throws IllegalArgumentException.
    require(meters in LEAD_MIN_METERS..LEAD_MAX_METERS) {
        "zoneLeadDistanceMeters $meters out of range [$LEAD_MIN_METERS, $LEAD_MAX_METERS] m"
    }
    return meters
}
