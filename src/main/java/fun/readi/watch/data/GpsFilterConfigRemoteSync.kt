package `fun`.readi.watch.data

import android.content.Context
import android.util.Log
import `fun`.readi.watch.ReadiWatchApp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Response

private const val TAG = "GpsFilterCapsSync"

/**
 * GET `/api/app-config/gps-filter` and persist the returned per-sport caps
 * via [saveGpsSpeedCaps].
 *
 * Runs on [Dispatchers.IO] — performs an OkHttp call.
 *
 * Returns:
 *  • `Result.success(caps)` on 2xx + parsed + persisted.
 *  • `Result.failure(throwable)` for: missing app context, missing auth
 *    token, non-2xx, empty or malformed body, sanity-range fail. Errors are
 *    logged and nothing is persisted, so previously stored caps stay in place.
 *
 * Schema:
 *  `{ data: { RUNNING, CYCLING, SWIMMING } }`  // values in km/h
 */
suspend fun pullGpsSpeedCapsFromServer(context: Context): Result<GpsSpeedCaps> =
    withContext(Dispatchers.IO) {
        runCatching {
            // Any other application class makes the cast fail, which becomes a failure result
            // rather than a crash.
            val app = context.applicationContext as? ReadiWatchApp
                ?: error("expected ReadiWatchApp application context")

            // Without a session token no request is sent at all.
            if (app.authManager.getToken().isNullOrBlank()) {
                error("skipped — no session token")
            }

            app.apiClient.get(ENDPOINT).use { resp ->
                if (!resp.isSuccessful) {
                    error("non-2xx ${resp.code}")
                }
                // Reads at most 64 KiB, so an oversized body is cut short and fails to decode.
                val body = resp.peekBody(MAX_BODY_BYTES).string()
                if (body.isEmpty()) error("empty body")

                val parsed = json.decodeFromString(GpsSpeedCapsGetResponse.serializer(), body)
                val wire = parsed.data

                // Refuse to persist caps outside the sanity range, so an
                // implausible upstream value never replaces the stored caps.
                require(wire.running in MIN_RUNNING_KMH..MAX_SANITY_KMH) {
                    "RUNNING cap ${wire.running} out of sanity range [$MIN_RUNNING_KMH, $MAX_SANITY_KMH] km/h"
                }
                require(wire.cycling in MIN_CYCLING_KMH..MAX_SANITY_KMH) {
                    "CYCLING cap ${wire.cycling} out of sanity range [$MIN_CYCLING_KMH, $MAX_SANITY_KMH] km/h"
                }
                require(wire.swimming in MIN_SWIMMING_KMH..MAX_SANITY_KMH) {
                    "SWIMMING cap ${wire.swimming} out of sanity range [$MIN_SWIMMING_KMH, $MAX_SANITY_KMH] km/h"
                }

                val caps = GpsSpeedCaps(
                    runningKmh = wire.running,
                    cyclingKmh = wire.cycling,
                    swimmingKmh = wire.swimming,
                )
                // Persisted only after all three range checks pass, so stored caps are replaced as
                // a whole set or not at all.
                context.saveGpsSpeedCaps(caps)
                caps
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // Cancellation was rethrown above, so only real failures are logged here.
            Log.w(TAG, "pull failed: ${throwable.message}")
        }
    }

private const val ENDPOINT = "/api/app-config/gps-filter"
/**
 * 64 × 1024 = 65,536 bytes.
 */
private const val MAX_BODY_BYTES = 64L * 1024L

// Sanity range: per-sport floors and a shared ceiling, in km/h.
private const val MIN_RUNNING_KMH = 5
private const val MIN_CYCLING_KMH = 10
private const val MIN_SWIMMING_KMH = 2
/**
 * Both bounds are inclusive; running accepts 5..1000.
 */
private const val MAX_SANITY_KMH = 1000

/**
 * Extra server fields are ignored instead of failing the decode.
 */
private val json = Json { ignoreUnknownKeys = true }
