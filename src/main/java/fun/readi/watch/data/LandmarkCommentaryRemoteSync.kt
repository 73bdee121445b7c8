package `fun`.readi.watch.data

import android.content.Context
import android.util.Log
import `fun`.readi.watch.ReadiWatchApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

// Remote sync for the landmark-commentary preference.
//
//   GET   /api/user/preferences/landmark-commentary
//   PATCH /api/user/preferences/landmark-commentary  body: { enabled, onlySportsRelated }
//
// Dirty-flag write-back: a failed push marks the local prefs dirty so the
// next pull re-pushes them instead of overwriting them.

private const val ENDPOINT = "/api/user/preferences/landmark-commentary"
private const val TAG = "LandmarkPrefsSync"

private val json = Json {
    // Extra fields from the server are ignored instead of failing the decode.
    ignoreUnknownKeys = true
}

/**
 * GET server's stored preference. If local has dirty unpushed writes, they are
 * re-pushed first and the local prefs are returned without pulling; a failed
 * re-push fails the pull. Otherwise the server's prefs are saved locally and
 * returned.
 */
suspend fun pullLandmarkCommentaryPrefsFromServer(
    context: Context,
): Result<LandmarkCommentaryPrefs> = withContext(Dispatchers.IO) {
    runCatching {
        val app = (context.applicationContext as? ReadiWatchApp)
            ?: error("expected ReadiWatchApp application context")
        val wasDirty = context.isLandmarkCommentaryDirty()
        if (wasDirty) {
            val local = context.loadLandmarkCommentaryPrefs()
            // A failed re-push has already set the dirty flag again, so the pull fails and the
            // next pull retries.
            pushLandmarkCommentaryPrefsToServer(context, local)
                .onFailure { e -> error("dirty: re-push failed (${e.message})") }
            // Skips the GET so server values never overwrite writes that have not been pushed yet.
            return@runCatching local
        }
        app.apiClient.get(ENDPOINT).use { resp ->
            if (!resp.isSuccessful) error("non-2xx ${resp.code}")
            val body = resp.body?.string() ?: error("empty body")
            val wrapper = json.decodeFromString(
                LandmarkCommentaryGetResponse.serializer(),
                body,
            )
            val prefs = LandmarkCommentaryPrefs(
                enabled = wrapper.data.enabled,
                onlySportsRelated = wrapper.data.onlySportsRelated,
            )
            // Saved locally before returning, so a failed save fails the whole pull.
            context.saveLandmarkCommentaryPrefs(prefs)
            prefs
        }
    }.onFailure { Log.w(TAG, "pull failed: ${it.message}") }
}

/**
 * PATCH full prefs object. On success the dirty flag is cleared; on failure it
 * is set so the next pull retries the push.
 */
suspend fun pushLandmarkCommentaryPrefsToServer(
    context: Context,
    prefs: LandmarkCommentaryPrefs,
): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        val app = (context.applicationContext as? ReadiWatchApp)
            ?: error("expected ReadiWatchApp application context")
        val payload = LandmarkCommentaryPrefsWire(
            enabled = prefs.enabled,
            onlySportsRelated = prefs.onlySportsRelated,
        )
        val body = json.encodeToString(
            LandmarkCommentaryPrefsWire.serializer(),
            payload,
        )
        app.apiClient.patch(ENDPOINT, body).use { resp ->
            if (!resp.isSuccessful) error("non-2xx ${resp.code}")
        }
        // Reached only after a 2xx. If clearing throws, the push reports failure and the flag is
        // set back to true.
        context.setLandmarkCommentaryDirty(false)
    }.onFailure {
        Log.w(TAG, "push failed: ${it.message}")
        // Guarded so an error while setting the flag cannot mask the push failure; the original
        // failure is still the returned Result.
        runCatching { context.setLandmarkCommentaryDirty(true) }
    }
}
