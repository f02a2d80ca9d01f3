/*
 * Robolectric tests that drive the app through its Flutter channels and Android services. The
 * geo_mock tests check mock locations through LocationManager, the permission flow with its
 * request codes, and GeoMockService with its notification and broadcasts. The shortcut tests check
 * what dev.appshortcutsmenu publishes and how ShortcutActions.filter rewrites the connect item.
 * They also check that the label follows a system-started VPN and that ShortcutActivity hands off
 * to MainActivity. Each test starts from a fresh MainActivity launched by Host.
 */
package zone.trust.vpn2

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ShortcutManager
import android.location.LocationManager
import app.core.ShortcutItem
import io.flutter.plugin.common.Reply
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
import zone.trust.geo_mock.GeoMockService
import zone.trust.vpn2.bg.BoxService
import zone.trust.vpn2.bg.VPNService
import zone.trust.vpn2.example.Host

@RunWith(RobolectricTestRunner::class)
@Config(application = zone.trust.vpn2.Application::class)
class GeoMockAndShortcutsTest {
    private lateinit var activity: MainActivity
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION

    @Before
    fun launch() {
        activity = Host.launch()
    }

    private fun geo(method: String, args: Any? = null, ms: Long = 3000) = Host.call("geo_mock", method, args, ms)
    private fun ok(value: Any?) = Reply.Success(value)
    private fun grant() = shadowOf(Host.app).grantPermissions(fine)
    /**
     * Last known location of the provider as a latitude and longitude pair, or null when the
     * provider has none.
     */
    private fun location(provider: String) =
        Host.app.getSystemService(LocationManager::class.java)!!.getLastKnownLocation(provider)?.let { it.latitude to it.longitude }

    private fun latLng(lat: Double, lng: Double) = mapOf("latitude" to lat, "longitude" to lng)

    /**
     * Answers the pending fine location request; only PERMISSION_GRANTED counts as granted.
     */
    private fun permissionResult(result: Int) = Host.permission(fine, result == PackageManager.PERMISSION_GRANTED)

    @Test
    fun checkIfAppIsMockProvider() {
        grant()
        assertEquals(ok(true), geo("checkIfAppIsMockProvider"))
        // The probe leaves no mocked location behind.
        assertNull(location(LocationManager.GPS_PROVIDER))
    }

    @Test
    fun setUpdateAndStopMockLocation() {
        grant()
        // No test provider is set up yet: the device refuses the location.
        assertEquals(ok(false), geo("updateMockLocation", latLng(1.0, 2.0)))
        assertNull(location(LocationManager.NETWORK_PROVIDER))
        assertEquals(ok(true), geo("setMockLocation", latLng(48.85, 2.35)))
        assertEquals(48.85 to 2.35, location(LocationManager.GPS_PROVIDER))
        assertEquals(ok(true), geo("updateMockLocation", latLng(52.52, 13.4)))
        assertEquals(52.52 to 13.4, location(LocationManager.NETWORK_PROVIDER))
        assertEquals(ok(true), geo("stopMockLocation"))
        assertNull(location(LocationManager.GPS_PROVIDER))
    }

    @Test
    fun checkIfGpsEnabled() {
        // callLater leaves the call pending behind the permission dialog, which opens with request
        // code 100; its reply lands in replies once the permission is answered.
        val replies = Fixture.callLater("geo_mock", "checkIfGPSEnabled")
        assertEquals(100, shadowOf(activity).lastRequestedPermission.requestCode)
        // A second call while the dialog is open is refused; the first still gets its answer.
        assertEquals("PERMISSION_REQUEST_IN_PROGRESS", (geo("setMockLocation", latLng(1.0, 2.0)) as Reply.Error).code)
        permissionResult(PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf(ok(true)), replies)
        // With the permission granted, the answer follows whether the GPS provider is enabled.
        shadowOf(Host.app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals(ok(false), geo("checkIfGPSEnabled"))
    }

    @Test
    fun openGpsSettings() {
        assertEquals(ok(true), geo("openGPSSettings"))
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(Host.app).nextStartedActivity.action)
    }

    @Test
    fun openSelectMockAppSettings() {
        // Registers an activity for the development settings intent so that the intent resolves;
        // the test then expects exactly that one activity start.
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(
            Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppSettings" } },
        )
        assertEquals(ok(true), geo("openSelectMockAppSettings"))
        assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS", shadowOf(Host.app).nextStartedActivity.action)
        assertNull(shadowOf(Host.app).nextStartedActivity)
    }

    private fun geoService(action: String, lat: Double? = null, lon: Double? = null) {
        // Commands reach GeoMockService as zone.trust.geo_mock.<action> intents with optional lat
        // and lon extras, for example START with 1.5 and 2.25.
        val intent = Intent("zone.trust.geo_mock.$action").setComponent(ComponentName(Host.app, GeoMockService::class.java))
        lat?.let { intent.putExtra("lat", it) }
        lon?.let { intent.putExtra("lon", it) }
        Host.app.startService(intent)
        Host.run(100)
    }

    @Test
    fun geoMockService() {
        val notifications = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        geoService("START", 1.5, 2.25)
        assertEquals(1.5 to 2.25, location(LocationManager.NETWORK_PROVIDER))
        // The service's notification has id 2 and is gone after STOP.
        val shown = notifications.getNotification(2)!!
        assertEquals("GeoMock Location", shown.extras.getCharSequence("android.title").toString())
        assertEquals("GeoMock: Waiting for location", shown.extras.getCharSequence("android.text").toString())
        geoService("UPDATE", 3.0, 4.0)
        assertEquals(3.0 to 4.0, location(LocationManager.GPS_PROVIDER))
        // One UPDATE_NOTIFICATION broadcast goes out for each START and UPDATE; each carries the
        // coordinates and is limited to the app's package.
        val sent = shadowOf(Host.app).broadcastIntents.filter { it.action == "zone.trust.geo_mock.UPDATE_NOTIFICATION" }
        assertEquals(listOf(1.5 to 2.25, 3.0 to 4.0), sent.map { it.getDoubleExtra("extra_geo_lat", 0.0) to it.getDoubleExtra("extra_geo_lon", 0.0) })
        assertTrue(sent.all { it.`package` == Host.app.packageName })
        geoService("STOP")
        assertNull(location(LocationManager.GPS_PROVIDER))
        assertNull(notifications.getNotification(2))
    }

    @Test
    fun geoMockErrors() {
        assertEquals("INVALID_ARGUMENTS", (geo("setMockLocation", mapOf("latitude" to 1.0)) as Reply.Error).code)
        assertEquals("INVALID_ARGUMENTS", (geo("updateMockLocation", mapOf("longitude" to 1.0)) as Reply.Error).code)
        // Request code 300 belongs to setMockLocation; a denial answers PERMISSION_DENIED and
        // leaves no location behind.
        val denied = Fixture.callLater("geo_mock", "setMockLocation", latLng(1.0, 2.0))
        assertEquals(300, shadowOf(activity).lastRequestedPermission.requestCode)
        permissionResult(PackageManager.PERMISSION_DENIED)
        assertEquals(listOf("PERMISSION_DENIED"), denied.map { (it as Reply.Error).code })
        assertNull(location(LocationManager.GPS_PROVIDER))
    }

    /**
     * One connect item for de.1 with its own labels, and four server items; the de.1 server shares
     * the connect item's tag.
     */
    private val items = listOf(
        mapOf("id" to "connect", "label" to "Connect", "extras" to mapOf("tag" to "de.1", "title" to "Germany", "connect" to "Connect DE", "disconnect" to "Stop DE")),
        mapOf("id" to "server:nl.1", "label" to "Netherlands", "extras" to mapOf("tag" to "nl.1")),
        mapOf("id" to "server:de.1", "label" to "Germany", "extras" to mapOf("tag" to "de.1")),
        mapOf("id" to "server:fr.1", "label" to "France", "extras" to mapOf("tag" to "fr.1")),
        mapOf("id" to "server:us.1", "label" to "USA", "extras" to mapOf("tag" to "us.1")),
    )

    private fun shortcuts() = Host.app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts
        .associate { it.id to it.shortLabel.toString() }

    @Test
    fun setItemsPublishesFilteredShortcuts() {
        // The connect item is republished as connect:de:1 and labelled by its connect extra;
        // neither the de.1 server item nor the USA item is in the published set.
        assertEquals(ok(true), Host.call("dev.appshortcutsmenu", "setItems", items))
        assertEquals(
            mapOf("server:fr.1" to "France", "server:nl.1" to "Netherlands", "connect:de:1" to "Connect DE"),
            shortcuts(),
        )
    }

    @Test
    fun publishOnServiceStartAndStopWithoutActivity() {
        Host.call("dev.appshortcutsmenu", "setItems", items)
        val method = "zone.trust.vpn2/method"
        Host.call(method, "setup", null)
        // The default proxy de.1 matches the connect item's tag. The always-on config, which is
        // read when the system starts the service without the app's extras, holds a selector over
        // de.1 and nl.1.
        Host.call(method, "change_vpn_options", """{"enable-tun":true,"set-system-proxy":false,"default-proxy":"de.1"}""")
        Settings.alwaysOnConfigContent = """{"outbounds":[{"type":"selector","tag":"select","outbounds":["de.1","nl.1"]},""" +
            """{"type":"vless","tag":"de.1","server":"de1.example.net","server_port":443},""" +
            """{"type":"vless","tag":"nl.1","server":"nl1.example.net","server_port":8443}]}"""
        Host.activity.pause().stop().destroy()
        // Always-on: the system starts the VPN service while no activity runs.
        Host.app.startService(Intent("android.net.VpnService").setClass(Host.app, VPNService::class.java))
        try {
            Host.run(2500)
            // While the service runs, the connect shortcut shows the item's disconnect label;
            // after the stop broadcast it returns to the connect label.
            assertEquals("Stop DE", shortcuts()["connect:de:1"])
        } finally {
            // The stop is sent in finally, so a failed assertion does not leave the service
            // running for later tests.
            BoxService.stop()
            Host.run(1500)
        }
        assertEquals("Connect DE", shortcuts()["connect:de:1"])
    }

    @Test
    fun shortcutActivityWithoutMembershipOpensApp() {
        // Each id, including disconnect with an empty tag, is forwarded to MainActivity with the
        // same shortcut id extra, and the shortcut activity finishes.
        for ((id, tag) in listOf("connect" to "de.1", "server:nl.1" to "nl.1", "disconnect" to "")) {
            val intent = Intent("dev.appshortcutsmenu.action.SHORTCUT").setClass(Host.app, ShortcutActivity::class.java)
                .putExtra("dev.appshortcutsmenu.extra.ID", id).putExtra("dev.appshortcutsmenu.data.tag", tag)
            val shortcut = Robolectric.buildActivity(ShortcutActivity::class.java, intent).setup().get()
            val opened = shadowOf(Host.app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, opened.component!!.className)
            assertEquals(id, opened.getStringExtra("dev.appshortcutsmenu.extra.ID"))
            assertTrue(shortcut.isFinishing)
        }
    }

    @Test
    fun filterCurrentIds() {
        fun currentId(tag: String) = ShortcutActions.filter(
            Host.app,
            listOf(ShortcutItem("connect", null, mapOf("tag" to tag)), ShortcutItem("server:x", "X", mapOf("tag" to tag))),
        ).last().id
        // The connect id is built from the tag: auto-de gives connect:de:AUTO, de.fra gives
        // connect:de:FRA and de gives connect:de:DE, while de. and .fra, each with an empty part,
        // keep the plain connect id.
        assertEquals(
            listOf("connect:de:AUTO", "connect:de:FRA", "connect:de:DE", "connect", "connect"),
            listOf("auto-de", "de.fra", "de", "de.", ".fra").map(::currentId),
        )
    }

    @Test
    fun filterRules() {
        val plain = listOf(ShortcutItem("server:nl.1", "NL", mapOf("tag" to "nl.1")))
        // A list without a connect item comes back unchanged.
        assertEquals(plain, ShortcutActions.filter(Host.app, plain))
        // The stored selection wins over the connect item's tag; server extras win over its extras.
        ShortcutActions.setSelectedTag("nl.1")
        val filtered = ShortcutActions.filter(
            Host.app,
            listOf(
                ShortcutItem("connect", "C", mapOf("tag" to "de.1", "connect" to "Go", "title" to "Germany")),
                ShortcutItem("server:de.1", "DE", mapOf("tag" to "de.1")),
                ShortcutItem("server:nl.1", "NL", mapOf("tag" to "nl.1", "title" to "Netherlands")),
            ),
        )
        // The connect item takes the stored tag nl.1 and becomes connect:nl:1, labelled Go with
        // the Netherlands title. The nl.1 server item is dropped, the de.1 one is kept, and the
        // connect item moves to the end.
        assertEquals(
            listOf(
                ShortcutItem("server:de.1", "DE", mapOf("tag" to "de.1")),
                ShortcutItem("connect:nl:1", "Go", mapOf("tag" to "nl.1", "connect" to "Go", "title" to "Netherlands")),
            ),
            filtered,
        )
    }
}
