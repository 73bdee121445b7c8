package `fun`.readi.watch.data

import `fun`.readi.watch.BuildConfig
import `fun`.readi.watch.auth.AuthManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * HTTP client for the Readi API. Every call runs on [Dispatchers.IO] and returns the response
 * whatever its status; callers check `code` / `isSuccessful` and close it. Network failures throw
 * IOException.
 *
 * The plain calls send the stored session token as a bearer token; the cookie calls send the
 * cookie they are given instead.
 */
class ReadiApiClient(private val authManager: AuthManager) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun get(path: String): Response = execute(authorized(path).get())

    suspend fun post(path: String, json: String): Response =
        execute(authorized(path).post(json.toRequestBody(JSON)))

    suspend fun patch(path: String, json: String): Response =
        execute(authorized(path).patch(json.toRequestBody(JSON)))

    suspend fun getWithCookie(path: String, cookie: String): Response =
        execute(Request.Builder().url(url(path)).header("Cookie", cookie).get())

    suspend fun postFormWithCookie(path: String, form: Map<String, String>, cookie: String): Response {
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        return execute(Request.Builder().url(url(path)).header("Cookie", cookie).post(body))
    }

    private fun authorized(path: String): Request.Builder =
        Request.Builder().url(url(path)).apply {
            authManager.getToken()?.let { header("Authorization", "Bearer $it") }
        }

    /**
     * The base URL is read on every call, so the system property can point a running app at
     * another server (tests and the start runner use a stand-in on 127.0.0.1).
     */
    private fun url(path: String): String =
        (System.getProperty(BASE_URL_PROPERTY) ?: BuildConfig.API_BASE_URL) + path

    private suspend fun execute(builder: Request.Builder): Response =
        withContext(Dispatchers.IO) { client.newCall(builder.build()).execute() }

    companion object {
        /** System property that overrides [BuildConfig.API_BASE_URL]. */
        const val BASE_URL_PROPERTY = "readi.api.baseUrl"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
