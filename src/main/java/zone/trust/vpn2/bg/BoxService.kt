/*
 * Hosts the proxy core for an Android service and moves it through Stopped, Starting, Started and
 * Stopping. onStartCommand picks the config, either from the intent (a stashed content id plus
 * options) or from the always-on settings, then launches startCore on the IO scope, which builds
 * the config through Mobile and starts a Libbox CoreService. Every status change goes through
 * setStatus, which feeds the LiveData, the shortcuts and each binder callback. Stop requests
 * arrive as a package-local broadcast from the companion stop() or from the host service, and all
 * of them end in stopService.
 */
package zone.trust.vpn2.bg

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import io.nekohasekai.libbox.CoreService
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.mobile.Mobile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import zone.trust.vpn2.Application
import zone.trust.vpn2.IService
import zone.trust.vpn2.IServiceCallback
import zone.trust.vpn2.R
import zone.trust.vpn2.Settings
import zone.trust.vpn2.ShortcutActions
import zone.trust.vpn2.constant.Alert
import zone.trust.vpn2.constant.Status

/** Runs the core inside a VPN or proxy service: config, notification, network monitor, binder. */
class BoxService(private val service: Service) : PlatformInterface {

    companion object {
        const val ACTION_SERVICE_CLOSE = "zone.trust.vpn2.SERVICE_CLOSE"
        const val EXTRA_STOPPED_BY_USER = "zone.trust.vpn2.extra.STOPPED_BY_USER"
        const val EXTRA_STARTED_BY_APP = "zone.trust.vpn2.extra.STARTED_BY_APP"
        const val EXTRA_CONFIG_CONTENT_ID = "zone.trust.vpn2.extra.CONFIG_CONTENT_ID"
        const val EXTRA_CONFIG_OPTIONS = "zone.trust.vpn2.extra.CONFIG_OPTIONS"

        /**
         * Only the id travels in the intent; the content waits in this process-wide map until
         * onStartCommand removes it. Ids come from a counter that starts at 1, so each stash gets
         * its own key.
         */
        private val stashedContents = ConcurrentHashMap<String, String>()
        private val stashIds = AtomicLong()

        fun buildConfig(path: String, options: String): String = Mobile.buildConfig(path, options)

        /** Keeps [content] for the service that is about to start; it reads it back once by the id. */
        fun stashConfigContent(content: String): String =
            stashIds.incrementAndGet().toString().also { stashedContents[it] = content }

        /**
         * Every BoxService whose receiver is registered, VPN or proxy, handles this broadcast;
         * setPackage keeps it inside the app.
         */
        fun stop(stoppedByUser: Boolean = false) {
            Application.application.sendBroadcast(
                Intent(ACTION_SERVICE_CLOSE).setPackage(Application.application.packageName)
                    .putExtra(EXTRA_STOPPED_BY_USER, stoppedByUser)
            )
        }

        /** Stops a warmup engine that no started service owns. */
        fun stopOrphanWarmupProxy(reason: String) {
            // Does nothing outside warmup mode. The warmup state is cleared even when no service
            // runs; a stop is sent only when a service instance exists and is not Stopped.
            if (!Settings.warmupMode) return
            Settings.clearWarmupState()
            if (listOf(VPNService.instance?.currentStatus, ProxyService.instance?.currentStatus)
                    .any { it != null && it != Status.Stopped }
            ) stop()
        }
    }

    /**
     * Posted from any thread; currentStatus holds the same value at once, since postValue reaches
     * observers later.
     */
    val status = MutableLiveData(Status.Stopped)

    @Volatile
    var currentStatus = Status.Stopped
        private set

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope; onDestroy cancels it, along
     * with a startCore that is still pending.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val callbacks = CopyOnWriteArrayList<IServiceCallback>()
    private val notification = ServiceNotification(status, service)
    private var core: CoreService? = null
    private var receiverRegistered = false
    private var configContent = ""
    private var configOptions = ""

    /**
     * Status is reported as the enum ordinal, so the order of Status is part of this interface.
     */
    private val binder = object : IService.Stub() {
        override fun getStatus() = currentStatus.ordinal
        override fun registerCallback(callback: IServiceCallback) {
            callbacks.add(callback)
        }

        override fun unregisterCallback(callback: IServiceCallback) {
            callbacks.remove(callback)
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != ACTION_SERVICE_CLOSE) return
            Settings.stoppedByUser = intent.getBooleanExtra(EXTRA_STOPPED_BY_USER, false)
            stopService()
        }
    }

    fun onBind(): IBinder = binder

    /**
     * A start while not Stopped changes nothing. START_NOT_STICKY on both paths means the system
     * does not recreate the service with a null intent after killing it.
     */
    fun onStartCommand(intent: Intent?): Int {
        if (currentStatus != Status.Stopped) return Service.START_NOT_STICKY
        Settings.stoppedByUser = false
        setStatus(Status.Starting)
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(service, receiver, IntentFilter(ACTION_SERVICE_CLOSE), ContextCompat.RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        }
        // The app hands its config in the intent; a start by the system (always-on) uses the saved copies.
        if (intent?.getBooleanExtra(EXTRA_STARTED_BY_APP, false) == true) {
            // The stash entry is removed on read; a missing id, or one already used, falls back to
            // Settings.activeConfigContent.
            configContent = intent.getStringExtra(EXTRA_CONFIG_CONTENT_ID)?.let { stashedContents.remove(it) }
                ?: Settings.activeConfigContent
            configOptions = intent.getStringExtra(EXTRA_CONFIG_OPTIONS) ?: Settings.configOptions
        } else {
            configContent = Settings.alwaysOnConfigContent
            configOptions = Settings.alwaysOnConfigOptions
        }
        notification.show(R.string.status_connecting)
        scope.launch { startCore() }
        return Service.START_NOT_STICKY
    }

    private suspend fun startCore() {
        // Blank content, such as an empty string, ends the start with EmptyConfiguration before
        // anything is built.
        if (configContent.isBlank()) {
            stopWithAlert(Alert.EmptyConfiguration, null)
            return
        }
        try {
            // Any exception from building or starting ends in a StartService alert with its
            // message; Started is set only after the core has started.
            val config = Mobile.buildConfigContent(configContent, configOptions, Settings.debugMode, false)
            core = Libbox.newService(config, this).also { it.start() }
        } catch (e: Exception) {
            stopWithAlert(Alert.StartService, e.message)
            return
        }
        setStatus(Status.Started)
        notification.show(R.string.status_connected)
        notification.start()
    }

    private fun stopWithAlert(alert: Alert, message: String?) {
        callbacks.forEach { runCatching { it.onServiceAlert(alert.ordinal, message) } }
        stopService()
    }

    fun stopService() {
        // Because Stopping is set first, repeated calls from the receiver, onRevoke or onDestroy
        // return here.
        if (currentStatus == Status.Stopped || currentStatus == Status.Stopping) return
        setStatus(Status.Stopping)
        notification.close()
        // A failing close is ignored, so the status still reaches Stopped and the service still
        // stops itself.
        runCatching { core?.close() }
        core = null
        if (Settings.shouldClearSelectedByGroupCacheOnStop()) Settings.clearSelectedByGroupCache()
        setStatus(Status.Stopped)
        service.stopSelf()
    }

    fun onDestroy() {
        if (currentStatus != Status.Stopped) stopService()
        if (receiverRegistered) runCatching { service.unregisterReceiver(receiver) }
        receiverRegistered = false
        scope.cancel()
    }

    /**
     * The volatile field is written before anyone is notified, so a callback that asks getStatus
     * sees the new value.
     */
    private fun setStatus(value: Status) {
        currentStatus = value
        status.postValue(value)
        ShortcutActions.onServiceStatusChanged(value)
        callbacks.forEach { runCatching { it.onServiceStatusChanged(value.ordinal) } }
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        runBlocking { DefaultNetworkMonitor.start(this@BoxService) }
        DefaultNetworkMonitor.addListener(this, listener)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        DefaultNetworkMonitor.removeListener(this)
        runBlocking { DefaultNetworkMonitor.stop(this@BoxService) }
    }

    override fun writeLog(message: String) {
        callbacks.forEach { runCatching { it.onServiceWriteLog(message) } }
    }

    /** Asked by the core on a command client's reload: rebuilds the config from the settings. */
    override fun serviceReload() {
        // Blank settings fall back to the values this service last started with. The config is
        // built before the old core closes, so a build error leaves the old core running, and the
        // fields change only after the new core starts.
        val content = Settings.activeConfigContent.ifBlank { configContent }
        val options = Settings.configOptions.ifBlank { configOptions }
        val config = Mobile.buildConfigContent(content, options, Settings.debugMode, false)
        runCatching { core?.close() }
        core = Libbox.newService(config, this).also { it.start() }
        configContent = content
        configOptions = options
    }
}
