/*
 * Tracks the system default network for several owners. It registers one ConnectivityManager
 * callback while at least one owner listens and hands each change to every listener. get returns
 * the current network or suspends until one becomes available.
 */
package zone.trust.vpn2.bg

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import kotlinx.coroutines.CompletableDeferred
import zone.trust.vpn2.Application

/** Follows the default network through ConnectivityManager and tells each owner's listener. */
object DefaultNetworkListener {

    private val listeners = HashMap<Any, (Network?) -> Unit>()
    private var network: Network? = null
    private var waiting = CompletableDeferred<Network>()
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = update(network)
        override fun onLost(network: Network) = update(null)
    }

    @Synchronized
    private fun update(value: Network?) {
        network = value
        // A loss swaps in a fresh deferred only when the old one has completed, so get callers
        // wait for the next network and do not receive the lost one.
        if (value != null) waiting.complete(value) else if (waiting.isCompleted) waiting = CompletableDeferred()
        listeners.values.forEach { it(value) }
    }

    @Synchronized
    fun start(owner: Any, listener: (Network?) -> Unit) {
        listeners[owner] = listener
        if (!registered) {
            // Android N and later follow the default network; older versions request a network
            // with a default NetworkRequest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Application.connectivity.registerDefaultNetworkCallback(callback)
            else Application.connectivity.requestNetwork(NetworkRequest.Builder().build(), callback)
            registered = true
        }
    }

    @Synchronized
    fun stop(owner: Any) {
        listeners.remove(owner)
        if (listeners.isEmpty() && registered) {
            runCatching { Application.connectivity.unregisterNetworkCallback(callback) }
            registered = false
        }
    }

    /** The default network, waiting for one to come up. */
    suspend fun get(): Network = network ?: synchronized(this) { waiting }.await()
}
