/*
 * Hosts the Flutter UI, registers the app's channel plugins on its engine, and starts and binds
 * the box service of the stored mode. launchService stashes the config and builds the start
 * intent. For VPNService it first asks for consent, parking the intent until onActivityResult. It
 * then starts the service in the foreground and rebinds if the class changed. Once bound, status
 * arrives through an AIDL callback into serviceStatus, which also runs a start deferred while the
 * service changed state. The live activity sits in a static field from onCreate to onDestroy.
 */
package zone.trust.vpn2

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Bundle
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import app.core.GeoMockPlugin
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import zone.trust.vpn2.bg.BoxService
import zone.trust.vpn2.bg.ProxyService
import zone.trust.vpn2.bg.VPNService
import zone.trust.vpn2.constant.Status

class MainActivity : FlutterFragmentActivity(), ServiceConnection {

    companion object {
        private const val VPN_PERMISSION_REQUEST_CODE = 1201
        const val EXTRA_VPN_PERMISSION_DENIED = "zone.trust.vpn2.extra.VPN_PERMISSION_DENIED"

        @Volatile
        private var current: MainActivity? = null

        /**
         * Throws instead of returning null, so callers must use it only while an activity is
         * alive.
         */
        val instance: MainActivity get() = current ?: throw IllegalStateException("MainActivity is not running")

        /** Brings the app forward after the VPN permission was refused. */
        fun openWithVpnPermissionDenied(activity: Activity) {
            activity.startActivity(
                Intent(activity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra(EXTRA_VPN_PERMISSION_DENIED, true)
            )
        }
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the rest. The scope is shared with the
     * plugins given it and is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val serviceStatus = MutableLiveData(Status.Stopped)
    private var service: IService? = null
    private var boundClass: Class<*>? = null
    /**
     * The start intent that waits for the user's VPN consent; a newer request replaces it.
     */
    private var pendingStart: Intent? = null

    private val callback = object : IServiceCallback.Stub() {
        override fun onServiceStatusChanged(status: Int) {
            // The int is a Status ordinal, so the service and this side must keep the same enum
            // order.
            val value = Status.values()[status]
            serviceStatus.postValue(value)
            // A start asked for while the service was changing state runs once it has settled.
            if ((value == Status.Started || value == Status.Stopped) && Settings.startCoreAfterStartingService) {
                // The flag is cleared first so the deferred action runs once even if more statuses
                // follow.
                Settings.startCoreAfterStartingService = false
                // The callback can come on a binder thread, so a restart is moved to the UI
                // thread. When already Started, the core is reloaded over the command client on IO
                // instead, and a failure there is ignored.
                if (value == Status.Stopped) runOnUiThread { startService() }
                else scope.launch(Dispatchers.IO) { runCatching { Libbox.newStandaloneCommandClient().serviceReload() } }
            }
        }

        override fun onServiceAlert(type: Int, message: String?) {
            // The status callback that follows an alert carries the state; nothing else to keep.
        }

        override fun onServiceWriteLog(message: String?) {}

        override fun onServiceResetLogs(messages: MutableList<String>?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so code run while the engine is configured can already reach
        // instance.
        current = this
        super.onCreate(savedInstanceState)
        // Binding without auto-create means a service still running reconnects the UI to its
        // status, and none is started here.
        bind()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(MethodHandler(scope))
        flutterEngine.plugins.add(PlatformSettingsHandler())
        flutterEngine.plugins.add(GroupsChannel(scope))
        flutterEngine.plugins.add(ActiveGroupsChannel(scope))
        flutterEngine.plugins.add(AndroidListener(scope))
        flutterEngine.plugins.add(AndroidLocaleManager(scope))
        flutterEngine.plugins.add(GeoMockPlugin())
    }

    override fun onDestroy() {
        unbind()
        scope.cancel()
        // Cleared only if no newer activity replaced it, so a late destroy leaves a live instance
        // in place.
        if (current == this) current = null
        super.onDestroy()
    }

    /** Starts the service of the stored mode with the active config and options. */
    fun startService() {
        launchService(Settings.serviceClass(), Settings.activeConfigContent, Settings.configOptions)
    }

    /** Starts the proxy engine for a warmup, without TUN or system proxy. */
    fun startWarmupService(configContent: String, optionsJson: String) {
        launchService(ProxyService::class.java, configContent, optionsJson)
    }

    private fun launchService(serviceClass: Class<*>, content: String, options: String) {
        // Only the id returned by stashConfigContent travels in the intent. The options string is
        // put in as given.
        val intent = Intent(this, serviceClass)
            .putExtra(BoxService.EXTRA_STARTED_BY_APP, true)
            .putExtra(BoxService.EXTRA_CONFIG_CONTENT_ID, BoxService.stashConfigContent(content))
            .putExtra(BoxService.EXTRA_CONFIG_OPTIONS, options)
        if (serviceClass == VPNService::class.java) {
            // prepare returns null once consent is given. Otherwise its intent opens the system
            // consent screen and the start waits for onActivityResult.
            val prepare = VpnService.prepare(this)
            if (prepare != null) {
                pendingStart = intent
                @Suppress("DEPRECATION")
                startActivityForResult(prepare, VPN_PERMISSION_REQUEST_CODE)
                return
            }
        }
        ContextCompat.startForegroundService(this, intent)
        // Rebinds only when the class differs, for example from ProxyService to VPNService.
        if (boundClass != serviceClass) reconnect(serviceClass)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != VPN_PERMISSION_REQUEST_CODE) return
        // Without a parked intent the result is ignored. Clearing it first means a repeated result
        // starts nothing.
        val intent = pendingStart ?: return
        pendingStart = null
        if (resultCode == RESULT_OK) {
            ContextCompat.startForegroundService(this, intent)
            // Rebinds to the class of the stored mode.
            reconnect()
        } else {
            // A refusal starts nothing and reports Stopped to observers.
            serviceStatus.value = Status.Stopped
        }
    }

    /** Binds again, to the service class of the stored mode. */
    fun reconnect() = reconnect(Settings.serviceClass())

    private fun reconnect(serviceClass: Class<*>) {
        unbind()
        bind(serviceClass)
    }

    private fun bind(serviceClass: Class<*> = Settings.serviceClass()) {
        boundClass = serviceClass
        // No BIND_AUTO_CREATE: the connection comes when the started service exists.
        bindService(Intent(this, serviceClass), this, 0)
    }

    private fun unbind() {
        // Both steps are wrapped so a dead service or an unregistered connection does not throw.
        // boundClass keeps unbindService from running without a binding.
        runCatching { service?.unregisterCallback(callback) }
        service = null
        if (boundClass != null) runCatching { unbindService(this) }
        boundClass = null
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // A null binder is ignored.
        val service = IService.Stub.asInterface(binder) ?: return
        this.service = service
        runCatching { service.registerCallback(callback) }
        // The current status is pushed through the same callback, so serviceStatus is set at once
        // and a deferred start can run.
        callback.onServiceStatusChanged(service.status)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Only the reference is dropped. The binding stays, so onServiceConnected comes again if
        // the service returns.
        service = null
    }
}
