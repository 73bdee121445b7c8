/*
 * Suspending action that asks the app's offline queue to retry pending items through the API
 * client, and only when it has pending items.
 */
package `fun`.readi.watch.ui.home

import `fun`.readi.watch.ReadiWatchApp
import kotlinx.coroutines.CoroutineScope

internal class RetryPendingSync(private val app: ReadiWatchApp) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    if (app.offlineQueue.hasPending()) {
      app.offlineQueue.retryPending(app.apiClient)
    }
  }
}
