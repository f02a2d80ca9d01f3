package zone.trust.vpn2.example

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.Reply
import io.nekohasekai.libbox.CoreService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import zone.trust.vpn2.Application
import zone.trust.vpn2.MainActivity

/**
 * Plays Android's part around the app under Robolectric: the device identity, the launch of
 * MainActivity, and the service lifecycle (a started service is created and started, bound
 * connections get its binder, a service that stops itself is destroyed).
 */
object Host {
    private val services = HashMap<Class<*>, ServiceController<out Service>>()
    lateinit var activity: ActivityController<MainActivity>

    val app: Application get() = Application.application
    val messenger: DartMessenger get() = activity.get().flutterEngine!!.dartExecutor.binaryMessenger

    /** Sets what a device always has, then launches the app's launcher activity. */
    fun launch(): MainActivity {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1c2a9e7d3b4c60")
        // The user has already agreed to the VPN request.
        ShadowVpnService.setPrepareResult(null)
        // A new process: no service or engine of an earlier run is left.
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
        CoreService.current()?.close()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity.get()
    }

    /** Runs the main looper and background work for about [ms] milliseconds. */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            pumpServices()
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        pumpServices()
    }

    /** Calls [method] on [channel] as the Dart side does and waits up to [ms] for the reply. */
    fun call(channel: String, method: String, arguments: Any?, ms: Long = 10_000): Reply? {
        var reply: Reply? = null
        messenger.invokeMethod(channel, method, arguments) { reply = it }
        val end = System.currentTimeMillis() + ms
        while (reply == null && System.currentTimeMillis() < end) run(20)
        return reply
    }

    fun pumpServices() {
        val shadowApp = shadowOf(app)
        services.entries.removeAll { (_, controller) ->
            val stopped = shadowOf(controller.get()).isStoppedBySelf
            if (stopped) controller.destroy()
            stopped
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            // Robolectric lists the app's bind intents (no action, no extras) among the started ones.
            if (intent.action == null && intent.extras == null) continue
            val cls = Class.forName(intent.component!!.className)
            val controller = services.getOrPut(cls) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(cls as Class<Service>, intent).create().also { created ->
                    val binder = created.get().onBind(Intent(app, cls))
                    val component = ComponentName(app, cls)
                    shadowApp.setComponentNameAndServiceForBindService(component, binder)
                    shadowApp.boundServiceConnections.forEach { it.onServiceConnected(component, binder) }
                }
            }
            controller.withIntent(intent).startCommand(0, 1)
        }
    }
}
