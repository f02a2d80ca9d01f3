package zone.trust.vpn2.bg

import android.annotation.SuppressLint
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import zone.trust.vpn2.Application

object DefaultNetworkMonitor {
    // Interface lookups are retried up to 10 times, 100ms apart. Updates are
    // handed to a dedicated single-threaded executor per listener instead of
    // running on the caller's thread.

    private const val TAG = "A/NetworkMonitor"

    private class WorkerThreadFactory : ThreadFactory {
        override fun newThread(r: Runnable): Thread = Thread(r, "network-listener").apply { isDaemon = true }
    }

    class Registration(
        val key: Any,
        val listener: InterfaceUpdateListener,
    ) {
        // One single-threaded executor per listener keeps the updates for
        // that listener in order.
        //
        // Pending deliveries are coalesced: a pending null is delivered first,
        // then only the most recent network.
        val executor: ExecutorService =
            Executors.newSingleThreadExecutor(WorkerThreadFactory())

        // Coalescing state, guarded by this registration's monitor.
        private var scheduled = false
        private var pendingNull = false
        private var pendingNetwork: Network? = null

        fun deliver(network: Network?) {
            // If the listener is no longer registered (removed or replaced),
            // skip the update.
            if (listeners[key] != this) return

            try {
                checkDefaultInterfaceUpdate(network, listener)
            } catch (e: Throwable) {
                // Delivery failures are ignored.
            }
        }

        fun post(network: Network?) {
            synchronized(this) {
                if (network == null) {
                    pendingNull = true
                }
                // A null post also drops any network queued before it, so a lost network is never
                // reported after the null. Example: post(A), post(null), post(B) while a delivery
                // is queued gives null, then B.
                pendingNetwork = network
                if (scheduled) {
                    // A delivery is already queued; it will drain the
                    // latest pending value before it clears the flag.
                    return
                }
                scheduled = true
            }
            try {
                executor.execute {
                    while (true) {
                        val flushNull: Boolean
                        val flushNetwork: Network?
                        synchronized(this) {
                            flushNull = pendingNull
                            flushNetwork = pendingNetwork
                            // Exit and clearing of the flag happen under the same lock as post(),
                            // so a post that returned early on scheduled is always drained by this
                            // loop.
                            if (!flushNull && flushNetwork == null) {
                                // No pending work; mark ready for next post.
                                scheduled = false
                                return@execute
                            }
                            // Reset pending state before delivering so that
                            // any new post() during this delivery handles its
                            // own scheduling.
                            pendingNull = false
                            pendingNetwork = null
                        }

                        if (flushNull) {
                            deliver(null)
                        }
                        flushNetwork?.let { deliver(it) }
                    }
                }
            } catch (e: Throwable) {
                // The executor is shut down once the listener is removed or
                // replaced; the update is dropped.
            }
        }
    }

    @Volatile
    var defaultNetwork: Network? = null
    private val ownersLock = Mutex()
    private val owners = HashSet<Any>()
    private val listeners = ConcurrentHashMap<Any, Registration>()

    @SuppressLint("NewApi")
    private fun checkDefaultInterfaceUpdate(
        newNetwork: Network?,
        listener: InterfaceUpdateListener
    ) {
        if (newNetwork != null) {
            val (isExpensive, isConstrained) = readNetworkFlags(newNetwork)
            // Without link properties the listener gets no update for this network.
            val linkProperties = Application.connectivity.getLinkProperties(newNetwork) ?: return
            val interfaceName = linkProperties.interfaceName
            // Up to 10 attempts with 100ms sleeps, about 1s at most. If every lookup fails, no
            // update is sent for this network.
            for (i in 0..9) {
                val interfaceIndex: Int
                try {
                    // getByName returns null for an unknown interface, so .index throws and the
                    // attempt counts as a failure.
                    interfaceIndex = NetworkInterface.getByName(interfaceName).index
                } catch (e: Exception) {
                    Thread.sleep(100)
                    continue
                }
                listener.updateDefaultInterface(interfaceName, interfaceIndex, isExpensive, isConstrained)
                return
            }
        } else {
            // A lost default network is reported as an empty name with index -1 and both flags
            // false.
            listener.updateDefaultInterface("", -1, false, false)
        }
    }

    @SuppressLint("NewApi")
    private fun readNetworkFlags(
        network: Network,
    ): Pair<Boolean, Boolean> {
        val capabilities = Application.connectivity.getNetworkCapabilities(network) ?: return false to false
        // "Expensive" means metered and "constrained" means restricted. Missing capabilities
        // report both as false.
        val isExpensive = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        val isConstrained = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        return isExpensive to isConstrained
    }

    fun addListener(key: Any, listener: InterfaceUpdateListener) {
        val reg = Registration(key, listener)
        // The old registration stops delivering once it is replaced, because deliver() checks the
        // map before calling its listener.
        val previous = listeners.put(key, reg)
        previous?.executor?.shutdown()

        // Deliver the initial snapshot on the listener's executor and wait
        // for it.
        try {
            // The initial snapshot runs on the same executor as later posts, so it keeps their
            // order.
            val future = reg.executor.submit {
                reg.deliver(defaultNetwork)
            }
            // Wait at most two seconds for the initial delivery
            future.get(2, TimeUnit.SECONDS)
        } catch (_: Throwable) {
            // A late or failed snapshot is not waited for; later posts still arrive.
        }
    }

    fun removeListener(key: Any) {
        val removed = listeners.remove(key)
        removed?.executor?.shutdown()
    }

    suspend fun require(): Network {
        // If a default network is already known, return it without waiting
        // for the network listener.
        defaultNetwork?.let { return it }

        return DefaultNetworkListener.get()
    }

    suspend fun start(owner: Any) {
        ownersLock.withLock {
            // Owners are reference-counted: only the first distinct owner starts the network
            // listener. Repeated starts by the same owner are ignored.
            if (!owners.add(owner) || owners.size > 1) return

            DefaultNetworkListener.start(this) { network ->
                defaultNetwork = network
                for (registration in listeners.values) {
                    registration.post(network)
                }
            }
            // Seed the default network: read it directly on SDK 23+,
            // otherwise wait for the network listener.
            defaultNetwork = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Application.connectivity.activeNetwork
            } else {
                DefaultNetworkListener.get()
            }
        }
    }

    suspend fun stop(owner: Any) {
        ownersLock.withLock {
            // Only removing the last owner stops the network listener. Unknown owners are ignored.
            if (!owners.remove(owner) || owners.isNotEmpty()) return
            DefaultNetworkListener.stop(this)
        }
    }
}
