package `fun`.readi.watch.data

import android.content.Context
import android.util.Log

import `fun`.readi.watch.ReadiWatchApp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

private const val ENDPOINT = "/api/race-strategy/sync"

/**
 * 256 × 1024 = 262,144 bytes.
 */
private const val MAX_BODY_BYTES: Long = 256L * 1024L

private const val TAG = "RaceStrategySync"

/**
 * JSON for the sync response. `ignoreUnknownKeys` so additional fields
 * on the server envelope decode cleanly.
 */
private val json: Json = Json {
    ignoreUnknownKeys = true
}

/**
 * Pure parser: takes the raw response body and resolves to the
 * cache-friendly `Map<training_session_id, RaceStrategyCache>`.
 *
 * @throws kotlinx.serialization.SerializationException when the body
 *   doesn't match [RaceStrategySyncResponse]. Caller surfaces this as
 *   a `Result.failure`.
 */
internal fun parseSyncResponse(body: String): Map<String, RaceStrategyCache> {
    val response: RaceStrategySyncResponse = json.decodeFromString(body)
    // If two strategies share a trainingSessionId, the later one in the list wins.
    return response.data.strategies.associateBy { it.trainingSessionId }
}

/**
 * Pull the latest race strategies from `GET /api/race-strategy/sync` and
 * persist the response via [saveRaceStrategyCache].
 *
 * @return Result.success(map) on a 2xx with a parseable body (the same
 *   map that was just persisted). Result.failure(throwable) on a non-2xx,
 *   an empty or malformed body, or when no session token is available.
 *
 * Runs on `Dispatchers.IO` so the network call and the DataStore write
 * both run off the calling thread.
 */
suspend fun pullRaceStrategiesFromServer(context: Context): Result<Map<String, RaceStrategyCache>> =
    withContext(Dispatchers.IO) {
        runCatching {
            val app = (context.applicationContext as? ReadiWatchApp)
                ?: error("expected ReadiWatchApp application context")
            val token = app.authManager.getToken()
            // Fail before making any request when there is no token to authenticate with.
            if (token.isNullOrBlank()) {
                error("skipped — no session token")
            }
            // `use` closes the response on every path, including the error() throws below.
            app.apiClient.get(ENDPOINT).use { response ->
                if (!response.isSuccessful) {
                    error("non-2xx ${response.code}")
                }
                // peekBody returns at most MAX_BODY_BYTES. A longer body is cut off and then fails
                // to parse.
                val bodyString = response.peekBody(MAX_BODY_BYTES).string()
                if (bodyString.isEmpty()) {
                    error("empty body")
                }
                // Parse before saving, so a malformed body leaves the existing cache untouched.
                val parsed = parseSyncResponse(bodyString)
                // This replaces the whole cache, so sessions missing from the response are
                // dropped.
                context.saveRaceStrategyCache(parsed)
                parsed
            }
        }.onFailure { throwable ->
            // Cancellation must propagate instead of being reported as a failure.
            if (throwable is CancellationException) throw throwable
            Log.w(TAG, "pull failed: ${throwable.message}")
        }
    }
