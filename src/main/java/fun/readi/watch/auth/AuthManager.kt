/*
 * Keeps the watch's session token in encrypted preferences and publishes the sign-in state as a
 * StateFlow that starts at Loading. Callers must call init with an API client before any network
 * method, because apiClient is lateinit. A token comes either from the phone through the Wearable
 * Data Layer in bootstrap, or from device-code pairing, where requestDeviceCode gets a code and
 * pollForToken polls until the server completes, expires or times out. Each path stores the token,
 * checks it against the session endpoint and moves the state to Authenticated or Unauthenticated.
 * signOut and a 401 or 403 session reply erase the stored token.
 */
package `fun`.readi.watch.auth

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.android.gms.wearable.DataItemBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import `fun`.readi.watch.data.ReadiApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val TAG = "AuthManager"

private const val PREFS_NAME = "readi_auth_prefs"

private const val KEY_SESSION_TOKEN = "session_token"

/**
 * The stored token is sent as the value of this cookie on the session, CSRF and sign-out requests.
 */
private const val SESSION_COOKIE = "__Secure-next-auth.session-token"

/**
 * With a 5-second pause and the 5-minute limit below, pairing makes at most about 60 verify
 * requests.
 */
private const val POLL_INTERVAL_MS = 5_000L

private const val POLL_TIMEOUT_MS = 300_000L

class AuthManager(context: Context) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later bootstrap or
     * validateOnLaunch calls can still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * ignoreUnknownKeys lets DeviceCode decode when the server sends fields beyond code and
     * expiresIn.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The encrypted store and the fallback are separate files, so a token saved in one is not
     * visible through the other.
     */
    private val prefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Exception) {
        // Fallback to unencrypted prefs only if EncryptedSharedPreferences fails
        context.getSharedPreferences("readi_auth_prefs_fallback", Context.MODE_PRIVATE)
    }

    /**
     * Stays Loading until bootstrap or validateOnLaunch finishes its check.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * Set by init; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var apiClient: ReadiApiClient
        private set

    fun init(client: ReadiApiClient) {
        apiClient = client
    }

    fun storeToken(token: String) {
        // apply updates the in-memory value at once and writes to disk later, so a getToken right
        // after this already sees the new token.
        prefs.edit().putString(KEY_SESSION_TOKEN, token).apply()
    }

    fun getToken(): String? {
        return prefs.getString(KEY_SESSION_TOKEN, null)
    }

    fun clearToken() {
        prefs.edit().remove(KEY_SESSION_TOKEN).apply()
    }

    fun setAuthenticated(user: SessionUser) {
        _authState.value = AuthState.Authenticated(user)
    }

    /**
     * Unlike the direct state assignments in bootstrap and validateOnLaunch, this also erases the
     * stored token.
     */
    fun setUnauthenticated() {
        clearToken()
        _authState.value = AuthState.Unauthenticated
    }

    /**
     * Returns null when there is no token, the reply fails, the body, user or id is missing, or
     * anything throws; it never changes authState itself. Only 401 or 403 removes the token, so a
     * server error or network failure keeps it for a later try. Example: a body of
     * {"user":{"id":"7"}} gives SessionUser("7", null, null, "RUNNER").
     */
    suspend fun validateSession(): SessionUser? {
        val token = getToken() ?: return null
        return try {
            val response = apiClient.getWithCookie("/api/auth/session", "$SESSION_COOKIE=$token")
            if (!response.isSuccessful) {
                val code = response.code
                response.close()
                if (code == 401 || code == 403) {
                    clearToken()
                }
                return null
            }
            val body = response.body?.string() ?: return null
            val jsonObject = json.parseToJsonElement(body).jsonObject
            val userObj = jsonObject["user"]?.jsonObject ?: return null
            // The ?: return null on id returns from validateSession, so a user without an id
            // counts as no session; a missing role falls back to RUNNER.
            SessionUser(
                id = userObj["id"]?.jsonPrimitive?.content ?: return null,
                name = userObj["name"]?.jsonPrimitive?.content,
                email = userObj["email"]?.jsonPrimitive?.content,
                role = userObj["role"]?.jsonPrimitive?.content ?: "RUNNER",
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Asks the server for a CSRF token, then posts it to the sign-out form with the session
     * cookie; every server failure is swallowed and local state is always cleared at the end.
     */
    suspend fun signOut() {
        val token = getToken()
        if (token != null) {
            try {
                // First get CSRF token
                val csrfResponse = apiClient.getWithCookie("/api/auth/csrf", "$SESSION_COOKIE=$token")
                if (csrfResponse.isSuccessful) {
                    // An empty body makes the parse below throw, which the catch turns into a
                    // local-only sign-out.
                    val csrfBody = csrfResponse.body?.string() ?: ""
                    val csrfJson = json.parseToJsonElement(csrfBody).jsonObject
                    val csrfToken = csrfJson["csrfToken"]?.jsonPrimitive?.content

                    if (csrfToken != null) {
                        val signoutResponse = apiClient.postFormWithCookie(
                            "/api/auth/signout",
                            mapOf("csrfToken" to csrfToken),
                            "$SESSION_COOKIE=$token",
                        )
                        signoutResponse.close()
                    }
                } else {
                    csrfResponse.close()
                }
            } catch (_: Exception) {
                // Sign out locally even if server request fails
            }
        }
        setUnauthenticated()
    }

    /**
     * Posts an empty body; a non-success reply becomes a failure carrying the status code and
     * error body, and a decode error becomes a failure too.
     */
    suspend fun requestDeviceCode(): Result<DeviceCode> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.post("/api/auth/device-code", "")
            if (!response.isSuccessful) {
                val errorBody = response.body?.string() ?: ""
                return@withContext Result.failure(Exception("Failed to request device code: ${response.code} $errorBody"))
            }
            val body = response.body?.string() ?: ""
            val deviceCode = json.decodeFromString<DeviceCode>(body)
            Result.success(deviceCode)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A cold flow, so each collection runs its own loop and timer. Pending is emitted for a
     * pending reply or any exception and can repeat; Complete, Error or Expired each end the flow.
     * An unknown status or a non-success reply other than 410 emits nothing and just waits for the
     * next round.
     */
    fun pollForToken(code: String): Flow<PairingStatus> = flow {
        val startTime = System.currentTimeMillis()

        while (System.currentTimeMillis() - startTime < POLL_TIMEOUT_MS) {
            try {
                val response = apiClient.get("/api/auth/device-code/verify?code=$code")
                val body = response.body?.string() ?: ""

                // HTTP 410 means expired whatever the body says.
                if (response.code == 410) {
                    emit(PairingStatus.Expired)
                    return@flow
                }

                if (response.isSuccessful) {
                    val jsonObject = json.parseToJsonElement(body).jsonObject
                    when (jsonObject["status"]?.jsonPrimitive?.content) {
                        "complete" -> {
                            val token = jsonObject["token"]?.jsonPrimitive?.content
                            if (token != null) {
                                // The token must be stored first because validateSession reads it
                                // back from preferences.
                                storeToken(token)
                                val user = validateSession()
                                if (user != null) {
                                    setAuthenticated(user)
                                    // authState is already Authenticated when collectors receive
                                    // Complete.
                                    emit(PairingStatus.Complete(token))
                                } else {
                                    // Removes a token the session endpoint would not accept, so it
                                    // is not left behind for bootstrap.
                                    clearToken()
                                    emit(PairingStatus.Error("Token received but session invalid"))
                                }
                                return@flow
                            } else {
                                emit(PairingStatus.Error("No token in response"))
                                return@flow
                            }
                        }
                        "expired" -> {
                            emit(PairingStatus.Expired)
                            return@flow
                        }
                        "pending" -> {
                            emit(PairingStatus.Pending)
                        }
                    }
                }
            } catch (e: Exception) {
                // Network error during polling - emit pending and retry
                emit(PairingStatus.Pending)
            }
            // Runs after every non-terminal round, including failed replies and caught exceptions.
            delay(POLL_INTERVAL_MS)
        }

        // Reached only when the time limit passes without a terminal status.
        emit(PairingStatus.Expired)
    }.flowOn(Dispatchers.IO)

    /**
     * Reads the token from the Data Layer, stores it if it differs from the
     * locally stored one, validates the session, and transitions to
     * Authenticated or Unauthenticated.
     */
    fun bootstrap(context: Context) {
        // Runs in the background and returns at once; observe authState for the result.
        scope.launch {
            Log.d(TAG, "bootstrap: starting")
            val dataLayerToken = readTokenFromDataLayer(context)

            // If Data Layer has a fresher token, prefer it over local storage
            val localToken = getToken()
            // Any non-blank Data Layer token that differs from the stored one replaces it; no age
            // or expiry is compared.
            if (dataLayerToken != null && dataLayerToken != localToken) {
                Log.d(TAG, "bootstrap: replacing local token with fresher data-layer value")
                storeToken(dataLayerToken)
            }

            // If we still have no token, signal unauthenticated immediately
            if (getToken() == null) {
                Log.w(TAG, "bootstrap: no token available — Unauthenticated")
                // Set directly because there is no token to clear.
                _authState.value = AuthState.Unauthenticated
                return@launch
            }

            // Validate against the backend
            val user = validateSession()
            if (user != null) {
                Log.d(TAG, "bootstrap: authenticated user=${user.id}")
                setAuthenticated(user)
            } else {
                Log.w(TAG, "bootstrap: session invalid — Unauthenticated")
                // The token stays stored unless validateSession removed it on 401 or 403, so a
                // later launch can try it again.
                _authState.value = AuthState.Unauthenticated
            }
        }
    }

    /**
     * Same check as the end of bootstrap, but it uses only the stored token and skips the Data
     * Layer.
     */
    fun validateOnLaunch() {
        scope.launch {
            Log.d(TAG, "validateOnLaunch: starting session validation")
            val user = validateSession()
            if (user != null) {
                Log.d(TAG, "validateOnLaunch: session valid, user=${user.id}")
                setAuthenticated(user)
            } else {
                Log.w(TAG, "validateOnLaunch: session invalid or no token — setting Unauthenticated")
                _authState.value = AuthState.Unauthenticated
            }
        }
    }

    /**
     * Reads the token directly from the Data Layer via [Wearable.getDataClient].
     */
    private suspend fun readTokenFromDataLayer(context: Context): String? {
        return try {
            // The * host matches items on this path from any connected node.
            val uri = Uri.parse("wear://*/readi/auth/token")
            val items: DataItemBuffer =
                Wearable.getDataClient(context).getDataItems(uri).await()
            Log.d(TAG, "readTokenFromDataLayer: found ${items.count} data item(s)")
            var found: String? = null
            // Takes the first non-blank token; items without a token or with a blank one are
            // skipped.
            for (item in items) {
                val token = DataMapItem.fromDataItem(item).dataMap.getString("token")
                if (!token.isNullOrBlank()) {
                    found = token
                    break
                }
            }
            // The buffer must be released after use; the token string is already copied into
            // found.
            items.release()
            found
        } catch (e: Exception) {
            Log.e(TAG, "readTokenFromDataLayer failed: ${e.message}")
            null
        }
    }
}
