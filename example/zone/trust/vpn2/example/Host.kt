package zone.trust.vpn2.example

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.Reply
import io.nekohasekai.libbox.CoreService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import zone.trust.vpn2.Application
import zone.trust.vpn2.MainActivity

/**
 * Plays Android's part around the app under Robolectric: the device identity, the launch of
 * MainActivity, and the service lifecycle (a started service is created and started, bound
 * connections get its binder, a service that stops itself is destroyed), the user's answers to the
 * screens and permission dialogs the app opens, and the installed packages.
 */
object Host {
    private val services = HashMap<Class<*>, ServiceController<out Service>>()
    lateinit var activity: ActivityController<MainActivity>
    /** Screens the activity opened for a result that the user has not left yet. */
    private val screens = ArrayList<ShadowActivity.IntentForResult>()
    private var answeredPermissions: ShadowActivity.PermissionsRequest? = null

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
        screens.clear()
        // Robolectric's package manager has an icon only for packages given one, the app's own included.
        packageIcon(app.packageName)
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

    /** Whether the last [call] that came back without a reply opened a screen or permission dialog. */
    var waitsForUser = false
        private set

    /**
     * Calls [method] on [channel] as the Dart side does and waits up to [ms] for the reply, or until the
     * call opens a screen or permission dialog that waits for the user; a reply after that goes to [late].
     */
    fun call(channel: String, method: String, arguments: Any?, ms: Long = 10_000, late: (Reply) -> Unit = {}): Reply? {
        val lock = Object()
        var reply: Reply? = null
        var returned = false
        waitsForUser = false
        takeScreens()
        val asked = shadowOf(activity.get()).lastRequestedPermission
        messenger.invokeMethod(channel, method, arguments) { synchronized(lock) { if (returned) late(it) else reply = it } }
        val end = System.currentTimeMillis() + ms
        while (synchronized(lock) { reply } == null && System.currentTimeMillis() < end) {
            run(20)
            waitsForUser = takeScreens() || shadowOf(activity.get()).lastRequestedPermission !== asked
            if (waitsForUser) break
        }
        return synchronized(lock) { returned = true; reply }
    }

    /** The latest screen opened for a result that the user has not left yet. */
    fun screen(): ShadowActivity.IntentForResult? = takeScreens().let { screens.lastOrNull() }

    private fun takeScreens(): Boolean {
        val before = screens.size
        while (true) {
            val screen = shadowOf(activity.get()).nextStartedActivityForResult ?: break
            // The permission dialog is answered by grant and deny.
            if (screen.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) screens += screen
        }
        return screens.size > before
    }

    /** The user leaves the latest screen opened for a result with [code]; false if none is open. */
    fun answerScreen(code: Int): Boolean {
        takeScreens()
        val screen = screens.removeLastOrNull() ?: return false
        shadowOf(activity.get()).receiveResult(screen.intent, code, null)
        run(100)
        return true
    }

    /** Grants or denies [permission]; a pending permission dialog that asks for it is answered so. */
    fun permission(permission: String, granted: Boolean) {
        if (granted) shadowOf(app).grantPermissions(permission) else shadowOf(app).denyPermissions(permission)
        // From API 33 the app's notifications show only while it holds POST_NOTIFICATIONS.
        if (permission == Manifest.permission.POST_NOTIFICATIONS) {
            shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(granted)
        }
        val request = shadowOf(activity.get()).lastRequestedPermission
        if (request == null || request === answeredPermissions || permission !in request.requestedPermissions) return
        answeredPermissions = request
        // The dialog's result reaches the activity as Android delivers it, which also ends the request.
        val results = Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, request.requestedPermissions.map { app.checkSelfPermission(it) }.toIntArray())
        shadowOf(activity.get()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, results)
        run(100)
    }

    /** Installs package [name] as a device has it: a label, the permissions it asks for, a plain icon. */
    fun installPackage(name: String, label: String, permissions: List<String>, system: Boolean = false) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            requestedPermissions = permissions.toTypedArray()
            applicationInfo = ApplicationInfo().apply {
                packageName = name
                nonLocalizedLabel = label
                if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
        })
        packageIcon(name)
    }

    /** A solid square, its colour taken from the package name. */
    private fun packageIcon(name: String) {
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(name.hashCode() or 0xFF000000.toInt()) }
        shadowOf(app.packageManager).setApplicationIcon(name, BitmapDrawable(app.resources, bitmap))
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
