/*
 * Holds the route strings for the watch navigation graph, plus helpers that fill in the
 * placeholder of each parameterized route.
 */
package `fun`.readi.watch.ui.navigation

object WatchRoutes {
    const val LOADING = "loading"

    // Auth
    const val AUTH = "auth"
    const val DEVICE_CODE = "device_code"

    // Main
    const val HOME = "home"
    const val PRE_WORKOUT = "pre_workout/{sessionId}"
    const val ACTIVE_WORKOUT = "active_workout"
    const val SUMMARY = "summary"
    const val STANDALONE_PRE_WORKOUT = "standalone_pre_workout/{sportType}"

    // Settings
    const val SETTINGS = "settings"
    const val BLE_PAIRING = "ble_pairing"

    const val SENSOR_WARMUP = "sensor_warmup"

    /**
     * Builds a concrete PRE_WORKOUT route, for example preWorkout("abc") gives "pre_workout/abc".
     */
    fun preWorkout(sessionId: String) = "pre_workout/$sessionId"
    fun standalonePreWorkout(sportType: String) = "standalone_pre_workout/$sportType"
}
