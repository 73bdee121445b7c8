package `fun`.readi.watch.auth

private const val TAG = "AuthManager"

private const val PREFS_NAME = "readi_auth_prefs"

private const val KEY_SESSION_TOKEN = "session_token"

/**
 * With the "__Secure-" prefix, browsers accept this cookie only when it is set with Secure over
 * HTTPS.
 */
private const val SESSION_COOKIE = "__Secure-next-auth.session-token"

private const val POLL_INTERVAL_MS = 5_000L

/**
 * 300,000 ms is five minutes, so at one poll every 5,000 ms pairing gives up after at most 60
 * polls.
 */
private const val POLL_TIMEOUT_MS = 300_000L
