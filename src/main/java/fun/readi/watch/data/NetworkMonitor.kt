/*
 * Keeps one boolean flow of network availability. It is seeded from the active network at
 * construction and changes only after register installs a default-network callback. Before
 * register is called, the value stays at its seed.
 */
package `fun`.readi.watch.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks whether the device has a network. [isConnected] emits the current state first and then
 * each change.
 */
class NetworkMonitor(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * It is seeded at construction, so collectors get a first value even before register is
     * called.
     */
    private val connected = MutableStateFlow(connectivityManager.activeNetwork != null)

    fun register() {
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                connected.value = true
            }

            override fun onLost(network: Network) {
                connected.value = false
            }
        })
    }

    /**
     * As a StateFlow it skips values equal to the current one, so a quick loss followed by a
     * regain may reach a collector only as its final value.
     */
    fun isConnected(): Flow<Boolean> = connected.asStateFlow()
}
