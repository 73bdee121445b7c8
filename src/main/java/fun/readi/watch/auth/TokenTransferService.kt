/*
 * Listens for Wear data-layer changes and, for each changed item on the auth-token path that
 * carries a non-blank token, hands that token to the app's auth manager. The token is stored first
 * and validation is triggered after it, so validation runs against the newly received token.
 */
package `fun`.readi.watch.auth

import android.util.Log

import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.WearableListenerService

import `fun`.readi.watch.ReadiWatchApp

/**
 * Receives the auth token sent from the phone app as a data item on [PATH_AUTH_TOKEN].
 *
 * We store the token and immediately call validateOnLaunch().
 */
class TokenTransferService : WearableListenerService() {

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        Log.d(TAG, "onDataChanged fired, event count=${dataEvents.count}")

        // The auth manager is held by the app class, so any other Application type ends the whole
        // batch before any event is read.
        val app = application as? ReadiWatchApp ?: run {
            Log.e(TAG, "application is not ReadiWatchApp — aborting")
            return
        }
        val authManager = app.authManager

        for (event in dataEvents) {
            Log.d(TAG, "event type=${event.type} path=${event.dataItem.uri.path}")
            // Deleted data items are skipped, so this service does nothing when the phone removes
            // the token item.
            if (event.type != DataEvent.TYPE_CHANGED) continue
            if (event.dataItem.uri.path != PATH_AUTH_TOKEN) continue

            val token = DataMapItem.fromDataItem(event.dataItem)
                .dataMap
                .getString(KEY_TOKEN)

            Log.d(TAG, "token received, blank=${token.isNullOrBlank()}")
            // A missing or blank token is skipped, which leaves any stored token as it was.
            if (token.isNullOrBlank()) continue

            authManager.storeToken(token)
            authManager.validateOnLaunch()
            Log.d(TAG, "validateOnLaunch triggered")
        }
    }

    companion object {
        const val PATH_AUTH_TOKEN = "/readi/auth/token"
        const val KEY_TOKEN = "token"
        private const val TAG = "TokenTransferService"
    }
}
