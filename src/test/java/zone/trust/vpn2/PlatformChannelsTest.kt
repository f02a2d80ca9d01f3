/*
 * Tests the platform channel of MainActivity, and the listener and locale channels next to it,
 * under Robolectric, using shadows to give system services chosen states. Calls that open a
 * settings screen stay pending: the test takes the activity started for a result with
 * nextForResult, changes the shadow state that the handler will read, then hands a result back
 * with deliver, and only then does the reply reach the list from Fixture.callLater. Other calls
 * answer at once and are compared with Reply.Success values built by ok. Each test starts from a
 * fresh activity created in launch.
 */
package zone.trust.vpn2

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Vibrator
import android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
import android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
import android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
import android.provider.Settings.ACTION_VPN_SETTINGS
import android.provider.Settings.EXTRA_CHANNEL_ID
import android.telephony.TelephonyManager
import android.util.Base64
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.Reply
import java.io.File
import java.util.Formattable
import java.util.Formatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import zone.trust.vpn2.bg.VPNService
import zone.trust.vpn2.example.Host

@RunWith(RobolectricTestRunner::class)
@Config(application = zone.trust.vpn2.Application::class)
class PlatformChannelsTest {
    private val ch = "zone.trust.vpn2/platform"
    private lateinit var activity: MainActivity
    /**
     * Read each time, since every test has a new Application.
     */
    private val pkg get() = Host.app.packageName

    @Before
    fun launch() {
        activity = Host.launch()
    }

    private fun call(method: String, args: Any? = null, ms: Long = 5000) = Host.call(ch, method, args, ms)

    /**
     * The next activity started for a result; !! fails the test when none was started.
     */
    private fun nextForResult() = Host.screen()!!

    /**
     * receiveResult finds the request code by the intent that was started, so the same intent must
     * be handed back; the 100 ms run lets the handler answer its pending call.
     */
    private fun deliver(intent: Intent, code: Int = Activity.RESULT_OK) {
        shadowOf(activity).receiveResult(intent, code, null)
        Host.run(100)
    }

    /**
     * assertEquals on these depends on Reply.Success comparing by value.
     */
    private fun ok(value: Any?) = Reply.Success(value)

    private fun notificationsEnabled(on: Boolean) =
        shadowOf(Host.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(on)

    /**
     * The first two calls answer at once, while the request waits for the screen's result. The
     * true reply is the power manager's state read after the return, so the shadow is set before
     * delivering.
     */
    @Test
    fun batteryOptimisation() {
        assertEquals(ok(false), call("is_ignoring_battery_optimizations"))
        assertEquals(ok(true), call("show_battery_optimizations"))
        val replies = Fixture.callLater(ch, "request_ignore_battery_optimizations")
        val started = nextForResult()
        assertEquals(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.intent.action)
        assertEquals(Uri.parse("package:$pkg"), started.intent.data)
        assertEquals(PlatformSettingsHandler.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.requestCode)
        assertTrue(replies.isEmpty())
        shadowOf(Application.powerManager).setIgnoringBatteryOptimizations(pkg, true)
        deliver(started.intent)
        assertEquals(listOf(ok(true)), replies)
        assertEquals(ok(true), call("is_ignoring_battery_optimizations"))
    }

    /**
     * Both MIUI screens open with explicit components even on this host. is_miui_autostart_enabled
     * follows the mode of app op 10008 for this uid and package: allowed gives true, ignored gives
     * false.
     */
    @Test
    fun autostartAndMiui() {
        assertEquals(ok(true), call("open_autostart_settings"))
        val autostart = shadowOf(Host.app).nextStartedActivity
        assertEquals("com.miui.securitycenter", autostart.component!!.packageName)
        assertEquals(ok(true), call("open_miui_background_settings"))
        val background = shadowOf(Host.app).nextStartedActivity
        assertEquals("com.miui.powerkeeper.ui.HiddenAppsConfigActivity", background.component!!.className)
        assertEquals(pkg, background.getStringExtra("package_name"))
        assertEquals("Trust.Zone VPN V2", background.getStringExtra("package_label"))
        val appOps = shadowOf(Host.app.getSystemService(AppOpsManager::class.java))
        appOps.setMode(10008, android.os.Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED)
        assertEquals(ok(true), call("is_miui_autostart_enabled"))
        appOps.setMode(10008, android.os.Process.myUid(), pkg, AppOpsManager.MODE_IGNORED)
        assertEquals(ok(false), call("is_miui_autostart_enabled"))
        // No ro.mi.os.version.name on a host that is no Xiaomi phone.
        assertEquals(ok(false), call("is_hyperos"))
    }

    /** A device where the user made this app the always-on VPN. */
    @Implements(VpnService::class)
    class AlwaysOnVpnService : ShadowVpnService() {
        /**
         * Makes isAlwaysOn report true for any VpnService under this shadow.
         */
        @Implementation
        protected fun isAlwaysOn() = true
    }

    @Test
    @Config(shadows = [AlwaysOnVpnService::class])
    fun alwaysOnVpn() {
        // False at first: is_always_on does not call isAlwaysOn itself before the service has run.
        assertEquals(ok(false), call("is_always_on"))
        // The VPN service records always-on when it starts; the flag answers once it is gone.
        Robolectric.buildService(VPNService::class.java).create().startCommand(0, 1).destroy()
        try {
            assertEquals(ok(true), call("is_always_on"))
        } finally {
            // Resets the static flag even when the assertion fails, as Settings outlives the test.
            Settings.alwaysOnVpnActive = false
        }
        assertEquals(ok(true), call("toggle_always_on"))
        assertEquals(ACTION_VPN_SETTINGS, shadowOf(Host.app).nextStartedActivity.action)
        // From API 31 another app's always-on VPN is not read.
        android.provider.Settings.Secure.putString(Host.app.contentResolver, "always_on_vpn_app", "com.other.vpn")
        assertEquals(ok(null), call("get_foreign_always_on_app"))
    }

    /**
     * With notifications off, the channel screen answers false. The permission request leads to
     * the app's settings screen only after the grant, and its reply is the enabled state read on
     * return.
     */
    @Test
    fun notifications() {
        assertEquals(ok(true), call("show_show_notifications"))
        assertEquals(ok(true), call("is_show_notifications"))
        notificationsEnabled(false)
        assertEquals(ok(false), call("is_show_notifications"))

        val channel = Fixture.callLater(ch, "open_service_notification_settings")
        val channelScreen = nextForResult()
        assertEquals(ACTION_CHANNEL_NOTIFICATION_SETTINGS, channelScreen.intent.action)
        assertEquals("service", channelScreen.intent.getStringExtra(EXTRA_CHANNEL_ID))
        deliver(channelScreen.intent)
        assertEquals(listOf(ok(false)), channel)

        // API 33+: POST_NOTIFICATIONS first, then the app's notification settings.
        val request = Fixture.callLater(ch, "request_show_notifications")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(PlatformSettingsHandler.REQUEST_POST_NOTIFICATIONS_PERMISSION, asked.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(Host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The permission result goes to the activity by hand, after the grant has been set on the
        // app.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        Host.run(100)
        val appScreen = nextForResult()
        assertEquals(ACTION_APP_NOTIFICATION_SETTINGS, appScreen.intent.action)
        assertTrue(request.isEmpty())
        notificationsEnabled(true)
        // The cancel code does not matter: the reply is true because notifications were enabled
        // before the return.
        deliver(appScreen.intent, Activity.RESULT_CANCELED)
        assertEquals(listOf(ok(true)), request)
    }

    @Test
    fun unknownAppInstalls() {
        assertEquals(ok(false), call("is_install_unknown_app"))
        val replies = Fixture.callLater(ch, "request_install_unknown_app")
        val started = nextForResult()
        assertEquals(ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.intent.action)
        assertEquals(Uri.parse("package:$pkg"), started.intent.data)
        shadowOf(Host.app.packageManager).setCanRequestPackageInstalls(true)
        deliver(started.intent)
        assertEquals(ok(true), call("is_install_unknown_app"))
        // The user allowed installs in the settings screen: the pending call is answered.
        assertEquals(listOf(ok(true)), replies)
        // Without an activity no screen can open: the call is answered false at once.
        shadowOf(Host.app.packageManager).setCanRequestPackageInstalls(false)
        // Detaching the plugins leaves the handler with no activity.
        activity.flutterEngine!!.plugins.detachFromActivity()
        assertEquals(ok(false), call("request_install_unknown_app"))
    }

    /**
     * A package gets INTERNET only when internet is true.
     */
    private fun install(name: String, label: String, internet: Boolean, system: Boolean = false) =
        Host.installPackage(name, label, if (internet) listOf(Manifest.permission.INTERNET) else listOf(), system)

    /**
     * Only packages with INTERNET are listed, in the order org.alpha then org.zeta, even though
     * org.zeta was installed first; package-path is empty and the system flag is kept.
     */
    @Test
    fun installedPackages() {
        install("org.zeta", "Zeta", internet = true, system = true)
        install("org.alpha", "Alpha", internet = true)
        install("org.offline", "Offline", internet = false)
        val json = (call("get_installed_packages") as Reply.Success).value as String
        assertEquals(
            """[{"package-name":"org.alpha","package-path":"","name":"Alpha","is-system-app":false},""" +
                """{"package-name":"org.zeta","package-path":"","name":"Zeta","is-system-app":true}]""",
            json,
        )
    }

    @Test
    fun packageIcon() {
        install("org.icon", "Icon", internet = true)
        // The icon comes back as Base64 without line breaks, and it decodes to an 8 by 8 bitmap
        // whose first two bytes match the start of a PNG stream.
        val png = Base64.decode((call("get_package_icon", mapOf("packageName" to "org.icon")) as Reply.Success).value as String, Base64.NO_WRAP)
        val decoded = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(8 to 8, decoded.width to decoded.height)
        assertEquals(listOf(0x89, 'P'.code), listOf(png[0].toInt() and 0xff, png[1].toInt()))
        // An unknown package is an error, not an empty string.
        assertTrue(call("get_package_icon", mapOf("packageName" to "org.none")) is Reply.Error)
    }

    @Test
    fun crashLog() {
        // One handler per process as on a device: each test's Application installed one more.
        Thread.setDefaultUncaughtExceptionHandler(null)
        // Installs the handler under test after the default handler is cleared, so only this one
        // writes the log.
        CrashHandler.install(Host.app)
        assertEquals(ok(null), call("clear_crash_log"))
        assertEquals(ok(""), call("get_crash_log"))
        assertEquals(ok(null), call("trigger_go_crash"))
        // The Go crash is in the log at once, starting with its panic line.
        assertTrue(((call("get_crash_log") as Reply.Success).value as String).startsWith("panic: test crash"))
        assertEquals(ok(null), call("clear_crash_log"))
        assertEquals(ok(""), call("get_crash_log"))
        assertEquals(ok(null), call("trigger_native_crash"))
        // The native crash needs a 300 ms run before its Java exception text shows up in the log.
        Host.run(300)
        val log = (call("get_crash_log") as Reply.Success).value as String
        assertTrue(log, log.contains("java.lang.RuntimeException: test native crash"))
    }

    @Test
    fun simCountries() {
        val telephony = shadowOf(Host.app.getSystemService(TelephonyManager::class.java))
        telephony.setSimCountryIso("de")
        telephony.setNetworkCountryIso("fr")
        // Country codes come from the SIM first and then from the network.
        assertEquals(ok(listOf("de", "fr")), call("get_sim_countries"))
        telephony.setNetworkCountryIso("")
        // An empty network country is left out rather than listed.
        assertEquals(ok(listOf("de")), call("get_sim_countries"))
    }

    @Test
    fun networkKey() {
        shadowOf(Host.app.getSystemService(TelephonyManager::class.java)).setNetworkOperator("26201")
        // On a cellular network the key is "mnc" plus the operator string, so 26201 gives
        // mnc26201.
        assertEquals(ok("mnc26201"), call("get_network_key"))
        val cm = Host.app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        // Once the active network has the Wi-Fi transport, the key is "wifi" even though an
        // operator is still set.
        assertEquals(ok("wifi"), call("get_network_key"))
    }

    @Test
    fun shareFile() {
        val file = File(Host.app.filesDir, "logs/app.log").apply { parentFile!!.mkdirs(); writeText("log") }
        // The file in filesDir is sent as a content URI of the app's file provider, inside a
        // chooser with the given title, with read permission granted.
        assertEquals(ok(true), call("share_file", mapOf("path" to file.path, "mime" to "text/plain", "title" to "Send log")))
        val chooser = shadowOf(Host.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Send log", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        @Suppress("DEPRECATION")
        assertEquals(Uri.parse("content://zone.trust.vpn2.fileprovider/files/logs/app.log"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Outside the provider's roots.
        assertEquals(ok(false), call("share_file", mapOf("path" to "/etc/hosts")))
    }

    private fun sendTarget(packageName: String) {
        // Registers one activity under the given package that answers ACTION_SEND for text/plain.
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_SEND).setType("text/plain"),
            ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { this.packageName = packageName; name = "Share" } },
        )
    }

    @Test
    fun shareTargets() {
        // With no handler at all the answer is false.
        assertEquals(ok(false), call("share_targets", mapOf("mime" to "text/plain")))
        sendTarget("com.android.frameworkpackagestubs")
        // The framework stubs package does not count as a share target.
        assertEquals(ok(false), call("share_targets", mapOf("mime" to "text/plain")))
        sendTarget("com.mail")
        assertEquals(ok(true), call("share_targets", mapOf("mime" to "text/plain")))
    }

    @Test
    fun vibrateOnConnectionLoss() {
        @Suppress("DEPRECATION")
        val vibrator = shadowOf(Host.app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        assertEquals(ok(null), call("vibrate_connection_lost"))
        // The pattern is in milliseconds: wait 0, vibrate 250, pause 150, vibrate 250.
        assertEquals(listOf(0L, 250L, 150L, 250L), vibrator.pattern?.toList())
    }

    @Test
    fun appShortcutSelection() {
        assertEquals(ok(""), call("get_app_shortcut_selected"))
        ShortcutActions.setSelectedTag("de.1")
        assertEquals(ok("de.1"), call("get_app_shortcut_selected"))
        // Clearing with a tag that is not the stored one leaves de.1 in place.
        assertEquals(ok(null), call("clear_app_shortcut_selected", mapOf("tag" to "nl.1")))
        assertEquals(ok("de.1"), call("get_app_shortcut_selected"))
        assertEquals(ok(null), call("clear_app_shortcut_selected", mapOf("tag" to "de.1")))
        assertEquals(ok(""), call("get_app_shortcut_selected"))
    }

    /**
     * Only one pending result is kept at a time, and a replaced request gets no second reply: the
     * battery list stays at one false, and the channel call is answered once even though its
     * screen returns twice.
     */
    @Test
    fun pendingResultRules() {
        val battery = Fixture.callLater(ch, "request_ignore_battery_optimizations")
        val batteryScreen = nextForResult()
        // A second request answers the first one false.
        val channel = Fixture.callLater(ch, "open_service_notification_settings")
        assertEquals(listOf(ok(false)), battery)
        val channelScreen = nextForResult()
        deliver(channelScreen.intent)
        deliver(batteryScreen.intent)
        deliver(channelScreen.intent)
        assertEquals(listOf(ok(false)), battery)
        assertEquals(listOf(ok(true)), channel)
    }

    @Test
    fun androidListener() {
        val listener = "zone.trust.vpn2/android_listener"
        val calls = mutableListOf<MethodCall>()
        // Answers the calls the native side makes back to Dart, recording each one and replying
        // null.
        Host.messenger.setDartHandler(listener) { c, r -> calls.add(c); r.success(null) }
        // startListening ties id 7 to the back command, so a back press sends callListener with
        // that id and the command as data.
        assertEquals(ok(""), Host.call(listener, "startListening", mapOf("id" to 7, "command" to "back")))
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf("callListener" to mapOf("id" to 7, "data" to "back")), calls.map { it.method to it.arguments })
        assertEquals(ok(""), Host.call(listener, "cancelListening", mapOf("id" to 7, "command" to "back")))
        // Both calls reject a bare string argument.
        assertTrue(listOf("startListening", "cancelListening").all { Host.call(listener, it, "back") is Reply.Error })
        activity.onBackPressedDispatcher.onBackPressed()
        // After cancelListening a back press reaches Dart no more.
        assertEquals(1, calls.size)
        assertEquals(ok(""), Host.call(listener, "hide", null))
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun localeManager() {
        val channel = "zone.trust.vpn2/locale_manager"
        // set_locale takes language and country in a map and applies them to the app's
        // configuration.
        assertEquals(ok(true), Host.call(channel, "set_locale", mapOf("language" to "de", "country" to "DE")))
        assertEquals(java.util.Locale("de", "DE"), Host.app.resources.configuration.locales[0])
        // A combined "de_DE" string is rejected.
        assertTrue(Host.call(channel, "set_locale", "de_DE") is Reply.Error)
    }

    /** Prints the locale the string was formatted with. */
    private val localeProbe = Formattable { formatter: Formatter, _, _, _ -> formatter.format("%s", formatter.locale()) }

    @Test
    fun localizedNotificationStrings() {
        Settings.locale = "fr_CA"
        // fr_CA from Settings reaches the formatter as the locale fr_CA for both arguments.
        assertEquals("Location: fr_CA, fr_CA", AndroidLocaleManager.getLocalizedString(Host.app, R.string.notification_geolocation, localeProbe, localeProbe))
        assertEquals("Connected", AndroidLocaleManager.getLocalizedString(Host.app, R.string.status_connected))
        // Only the first and last parts of the setting count.
        Settings.locale = "pt_x_BR"
        // The middle part x is dropped, so pt_x_BR formats as pt_BR; the Int 1 is printed as it
        // is.
        assertEquals("↓ pt_BR ↑ 1", AndroidLocaleManager.getLocalizedString(Host.app, R.string.notification_traffic, localeProbe, 1))
    }
}
