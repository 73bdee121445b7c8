package `fun`.readi.watch

import android.app.Application
import android.util.Log
import `fun`.readi.watch.auth.AuthManager
import `fun`.readi.watch.auth.AuthState
import `fun`.readi.watch.data.NetworkMonitor
import `fun`.readi.watch.data.OfflineQueue
import `fun`.readi.watch.data.PlanRepository
import `fun`.readi.watch.data.ReadiApiClient
import `fun`.readi.watch.data.model.LiveCoachCompleteRequest
import `fun`.readi.watch.data.pullGpsSpeedCapsFromServer
import `fun`.readi.watch.data.pullLandmarkCommentaryPrefsFromServer
import `fun`.readi.watch.data.pullRaceStrategiesFromServer
import `fun`.readi.watch.data.pullRaceStrategySettingsFromServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

/**
 * Private, so each file declares its own log tag.
 */
private const val TAG = "ReadiWatchApp"

class ReadiWatchApp : Application() {

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the other collectors launched
     * below. Work runs on Main, so blocking calls must switch dispatchers.
     */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Completion request handed between components of the app.
    var pendingCompleteRequest: LiveCoachCompleteRequest? = null

    // Whether the current workout was started standalone.
    var isStandaloneWorkout = false

    // Whether the workout service runs (started, not yet shut down); home offers to resume it.
    val isWorkoutRunning = MutableStateFlow(false)

    /**
     * Set only in onCreate; reading it before then throws.
     */
    lateinit var networkMonitor: NetworkMonitor
        private set

    lateinit var authManager: AuthManager
        private set

    lateinit var apiClient: ReadiApiClient
        private set

    lateinit var planRepository: PlanRepository
        private set

    lateinit var offlineQueue: OfflineQueue
        private set

    override fun onCreate() {
        super.onCreate()

        networkMonitor = NetworkMonitor(this)
        networkMonitor.register()

        authManager = AuthManager(this)
        apiClient = ReadiApiClient(authManager)
        // ReadiApiClient needs authManager at construction, so authManager gets the client in a
        // second step once both exist.
        authManager.init(apiClient)

        planRepository = PlanRepository(apiClient)
        offlineQueue = OfflineQueue(this)

        // Retry offline queue, race strategies and the server config whenever network restores.
        // drop(1) discards the initial emission (state at startup); filter { it } keeps only
        // true (connected) transitions, so pullRaceStrategiesFromServer() only fires on restoration
        // events — not on every app launch where the device happens to be online.
        applicationScope.launch {
            networkMonitor.isConnected().drop(1).filter { it }.collect {
                Log.d(TAG, "Network restored — retrying offline queue")
                // Retrying the queue runs on IO so it does not block the Main-thread collector.
                withContext(Dispatchers.IO) { offlineQueue.retryPending(apiClient) }
                pullRaceStrategiesFromServer(this@ReadiWatchApp)
                pullRaceStrategySettingsFromServer(this@ReadiWatchApp)
                pullGpsSpeedCapsFromServer(this@ReadiWatchApp)
                pullLandmarkCommentaryPrefsFromServer(this@ReadiWatchApp)
            }
        }

        // Pull landmark commentary preferences from the server once the user is authenticated.
        applicationScope.launch {
            // first() waits for the first Authenticated state and then the coroutine ends, so this
            // pull runs at most once per process.
            authManager.authState.filter { it is AuthState.Authenticated }.first()
            pullLandmarkCommentaryPrefsFromServer(this@ReadiWatchApp)
        }

        // Also pull race strategies, their cue lead distance and the GPS speed caps once the user is
        // authenticated.
        applicationScope.launch {
            // Like the block above, this runs once; signing in again later does not repeat it.
            authManager.authState.filter { it is AuthState.Authenticated }.first()
            pullRaceStrategiesFromServer(this@ReadiWatchApp)
            pullRaceStrategySettingsFromServer(this@ReadiWatchApp)
            pullGpsSpeedCapsFromServer(this@ReadiWatchApp)
        }
    }
}
