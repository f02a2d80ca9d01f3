/*
 * Robolectric tests, run against the app's Application class, that check the service side through
 * public state and channel traffic. They cover how Settings stores and normalises values, how the
 * two group channels pick each group's selected outbound, and how MethodHandler rewrites options
 * for a warmup. They also cover url_test while the service is stopped, how DefaultNetworkMonitor
 * coalesces queued updates, and the notification's location line. Most tests drive the app through
 * the shared Fixture object and call Host.run before reading results that arrive later. Settings
 * is a shared singleton, so each test sets the values it relies on before asserting.
 */
package zone.trust.vpn2

import android.net.LinkProperties
import android.net.NetworkCapabilities
import com.google.gson.JsonParser
import io.flutter.plugin.common.Reply
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.OutboundGroup
import io.nekohasekai.libbox.OutboundGroupItem
import java.net.NetworkInterface
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import zone.trust.vpn2.bg.DefaultNetworkMonitor
import zone.trust.vpn2.example.Host
import zone.trust.vpn2.utils.Encoder

@RunWith(RobolectricTestRunner::class)
@Config(application = zone.trust.vpn2.Application::class)
class ServiceRulesTest {
    private val f = Fixture

    @Before fun setUp() = f.start()
    @After fun tearDown() = f.finish()

    @Test
    fun settings_encryptedValuesSelectionCacheWarmupStateDefaultProxyAndModeRebuild() {
        // The stored preference must differ from the plain title, while Encoder.decode and the
        // getter both give "Germany" back.
        Settings.notificationTitle = "Germany"
        val raw = f.prefs.getString("flutter.notification-title", null)!!
        assertNotEquals("Germany", raw)
        assertEquals("Germany", Encoder.decode(raw))
        assertEquals("Germany", Settings.notificationTitle)

        // Group keys are trimmed and lowercased, so " Auto-EU " and "auto-eu" are one entry and
        // the later "nl.1" replaces "de.1". A lookup with "AUTO-EU" still matches, and the blank
        // selection for "select" is not kept in the snapshot.
        Settings.rememberSelectedByGroup(mapOf(" Auto-EU " to "de.1", "select" to ""))
        Settings.rememberSelectedByGroup(mapOf("auto-eu" to "nl.1"))
        assertEquals("nl.1", Settings.selectedByGroup("AUTO-EU"))
        assertEquals(mapOf("auto-eu" to "nl.1"), Settings.selectedByGroupSnapshot())

        // A blank tag leaves warmup off. Each real request sets the tag and counts up the version,
        // so after "auto-a" and "auto-b" the version is 2 and the tag is "auto-b".
        Settings.registerWarmupRequest(" ")
        assertFalse(Settings.warmupMode)
        Settings.registerWarmupRequest("auto-a")
        Settings.registerWarmupRequest("auto-b")
        assertEquals(listOf(true, "auto-b", 2L), listOf(Settings.warmupMode, Settings.warmupGroupTag, Settings.warmupRequestVersion))
        // Clearing resets the mode, tag and version, but the last requested tag survives in
        // lastWarmupGroupTag.
        Settings.clearWarmupState()
        assertEquals(listOf(false, "", 0L, "auto-b"),
            listOf(Settings.warmupMode, Settings.warmupGroupTag, Settings.warmupRequestVersion, Settings.lastWarmupGroupTag))

        Settings.configOptions = """{"enable-tun":true,"default-proxy":"de.1"}"""
        Settings.alwaysOnConfigOptions = ""
        // Only "default-proxy" is rewritten; "enable-tun" is kept, and an empty
        // alwaysOnConfigOptions stays empty.
        Settings.injectDefaultProxy("nl.1")
        val options = JsonParser.parseString(Settings.configOptions).asJsonObject
        assertEquals(listOf("nl.1", true), listOf(options["default-proxy"].asString, options["enable-tun"].asBoolean))
        assertEquals("", Settings.alwaysOnConfigOptions)

        // rebuildServiceMode reports true only when the mode differs from the one last rebuilt.
        // The first call settles "vpn" and its result is not checked. After that: vpn again gives
        // false, proxy gives true, socks gives false, and vpn gives true.
        runBlocking {
            Settings.serviceMode = "vpn"
            Settings.rebuildServiceMode()
            assertFalse(Settings.rebuildServiceMode())
            Settings.serviceMode = "proxy"
            assertTrue(Settings.rebuildServiceMode())
            Settings.serviceMode = "socks" // any mode but "vpn" is the proxy mode
            assertFalse(Settings.rebuildServiceMode())
            Settings.serviceMode = "vpn"
            assertTrue(Settings.rebuildServiceMode())
        }
    }

    /**
     * The config leaves every urltest group unselected in the core. Each listed group has a
     * different expected result: the selector reports its first outbound, "auto-cached" takes the
     * remembered "nl.1", "auto-one" takes its only outbound, and "fast" has two candidates and no
     * memory, so it stays "".
     */
    @Test
    fun groupChannels_fallbackOrderFromRunningConfig() {
        // No selection in the core for the urltest groups before a test.
        val config = """{"outbounds":[{"type":"selector","tag":"select","outbounds":["de.1","nl.1"]},
            {"type":"urltest","tag":"auto-cached","outbounds":["de.1","nl.1"]},
            {"type":"urltest","tag":"auto-one","outbounds":["nl.1"]},
            {"type":"urltest","tag":"fast","outbounds":["de.1","nl.1"]},
            {"type":"vless","tag":"de.1","server":"a","server_port":1},{"type":"vless","tag":"nl.1","server":"b","server_port":2}]}"""
        // The remembered key is given with spaces and capitals, so the channel's lookup must
        // normalise it to match "auto-cached".
        Settings.rememberSelectedByGroup(mapOf(" AUTO-Cached" to "nl.1"))
        val groups = f.listen(GROUPS)
        val active = f.listen(ACTIVE)
        f.ok(f.call("start", mapOf("saveConfig" to true, "configContent" to config)))
        Host.run(1500)
        val expected = mapOf("select" to "de.1", "auto-cached" to "nl.1", "auto-one" to "nl.1", "fast" to "")
        // Both channels must report the same selection for every group.
        for (events in listOf(groups, active)) {
            assertEquals(expected, expected.keys.associateWith { f.group(events, it)["selected"].asString })
        }
    }

    /**
     * The constructors of the core's group and item types are private, so the test builds them by
     * reflection with (tag, type, delay, status) and (tag, type, selected, items).
     */
    @Test
    fun groupChannels_bestAutoCandidateFromUrlTestedItems() {
        val groups = f.listen(GROUPS)
        val active = f.listen(ACTIVE)
        Host.run(100)
        fun item(tag: String, delay: Int, status: Int) = OutboundGroupItem::class.java
            .getDeclaredConstructor(String::class.java, String::class.java, Int::class.java, Int::class.java)
            .apply { isAccessible = true }.newInstance(tag, "vless", delay, status)
        fun group(tag: String, selected: String) = OutboundGroup::class.java
            .getDeclaredConstructor(String::class.java, String::class.java, String::class.java, List::class.java)
            .apply { isAccessible = true }
            .newInstance(tag, "urltest", selected, listOf(item("x.1", 120, 2), item("x.2", 80, 2), item("x.3", 0, 2), item("x.4", 10, 1)))
        Settings.rememberSelectedByGroup(mapOf("auto-kept" to "x.1"))
        // Every group here is a urltest group with the same four items. "Auto-Best" should get x.2
        // (80) over x.1 (120), passing over x.3 with delay 0 and x.4 with status 1. "auto-kept"
        // keeps the remembered x.1 although x.2 is faster. "auto-core" keeps the core's own x.4,
        // and "plain" stays empty.
        val input = listOf(group("Auto-Best", ""), group("auto-kept", ""), group("auto-core", "x.4"), group("plain", ""))
        GroupsChannel.instance!!.updateGroups(input.toMutableList())
        ActiveGroupsChannel.instance!!.updateGroups(input)
        Host.run(200)
        val expected = mapOf("Auto-Best" to "x.2", "auto-kept" to "x.1", "auto-core" to "x.4", "plain" to "")
        for (events in listOf(groups, active)) {
            assertEquals(expected, expected.keys.associateWith { f.group(events, it)["selected"].asString })
        }
    }

    /**
     * For an auto tag, buildWarmupOptions trims and lowercases it into "default-proxy" and turns
     * off the tun, tun-service and system-proxy flags, keeping other keys. A plain outbound tag
     * like "nl.1" leaves "de.1" in place, and text that is not JSON comes back unchanged.
     * extractDefaultProxyTag gives the normalised tag only for the auto tags in these cases, and
     * null for a plain proxy, a missing key or a JSON array.
     */
    @Test
    fun methodHandler_warmupOptionsAndDefaultProxyTag() {
        // Unconfined starts any coroutine the handler launches at once in the calling thread.
        val handler = MethodHandler(CoroutineScope(Dispatchers.Unconfined))
        val options = """{"enable-tun":true,"enable-tun-service":true,"set-system-proxy":true,"default-proxy":"de.1","x":1}"""
        val warm = JsonParser.parseString(handler.buildWarmupOptions(options, " Auto-Fast ")).asJsonObject
        assertEquals("auto-fast", warm["default-proxy"].asString)
        assertEquals(listOf(false, false, false, 1),
            listOf(warm["enable-tun"].asBoolean, warm["enable-tun-service"].asBoolean, warm["set-system-proxy"].asBoolean, warm["x"].asInt))
        assertEquals("de.1", JsonParser.parseString(handler.buildWarmupOptions(options, "nl.1")).asJsonObject["default-proxy"].asString)
        assertEquals("not json", handler.buildWarmupOptions("not json", "auto-x"))

        assertEquals("auto-eu", handler.extractDefaultProxyTag("""{"default-proxy":" Auto-EU "}"""))
        assertNull(handler.extractDefaultProxyTag("""{"default-proxy":"de.1"}"""))
        assertNull(handler.extractDefaultProxyTag("""{"enable-tun":true}"""))
        assertNull(handler.extractDefaultProxyTag("[1]"))
    }

    /**
     * With no saved config, url_test answers with error code "command_server_not_ready" and leaves
     * warmup off. Once options and an active config exist, it answers true and registers a warmup
     * for the requested group.
     */
    @Test
    fun urlTestWhileStopped_failsWithoutSavedConfigAndStartsWarmupWithIt() {
        val none = f.call("url_test", mapOf("groupTag" to "auto-eu")) as Reply.Error
        assertEquals("command_server_not_ready", none.code)
        assertFalse(Settings.warmupMode)

        f.ok(f.call("change_vpn_options", """{"enable-tun":true,"default-proxy":"de.1"}"""))
        Settings.activeConfigContent = CONFIG
        assertEquals(true, f.ok(f.call("url_test", mapOf("groupTag" to "auto-eu"))))
        assertEquals(listOf(true, "auto-eu"), listOf(Settings.warmupMode, Settings.warmupGroupTag))
    }

    @Test
    fun networkMonitor_coalescesPostsQueuedBehindADelivery() {
        // The fake networks name a real host interface in their link properties.
        val name = NetworkInterface.getNetworkInterfaces().toList().first().name
        val connectivity = shadowOf(Application.connectivity)
        fun network(id: Int, metered: Boolean) = ShadowNetwork.newInstance(id).also { n ->
            connectivity.setLinkProperties(n, LinkProperties().apply { interfaceName = name })
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            if (!metered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            connectivity.setNetworkCapabilities(n, caps)
        }
        // Network a is metered and b is not, so a delivered b reports expensive as false.
        val a = network(101, metered = true)
        val b = network(102, metered = false)
        val seen = java.util.Collections.synchronizedList(ArrayList<String>())
        val key = Any()
        // With no default network, the snapshot sent when the listener is added reports an empty
        // interface.
        DefaultNetworkMonitor.defaultNetwork = null
        DefaultNetworkMonitor.addListener(key, InterfaceUpdateListener { n, _, expensive, _ -> seen.add("$n/$expensive") })
        try {
            // The per-listener Registration and its executor are private, so they are reached
            // through the "listeners" map by reflection.
            @Suppress("UNCHECKED_CAST")
            val reg = (DefaultNetworkMonitor::class.java.getDeclaredField("listeners").apply { isAccessible = true }
                .get(DefaultNetworkMonitor) as Map<Any, DefaultNetworkMonitor.Registration>)[key]!!
            val gate = CountDownLatch(1)
            // The blocked task holds the executor, so all three posts queue behind it before
            // anything is delivered.
            reg.executor.execute { gate.await() }
            reg.post(a)
            reg.post(null)
            reg.post(b)
            gate.countDown()
            // Two empty tasks are awaited so that the queued deliveries have run before the check.
            reg.executor.submit {}.get()
            reg.executor.submit {}.get()
            // The initial snapshot (no network), then the lost network, then only the latest one.
            assertEquals(listOf("/false", "/false", "$name/false"), seen.toList())
        } finally {
            DefaultNetworkMonitor.removeListener(key)
        }
    }

    /**
     * A location broadcast adds a second text line with seven decimals and an "Open map" action
     * whose intent carries a geo: URI. A broadcast without coordinates removes both again.
     */
    @Test
    fun notification_geoLineAndMapActionComeAndGo() {
        f.ok(f.call("start", mapOf("saveConfig" to true, "configContent" to CONFIG)))
        Host.run(1500)
        val geo = android.content.Intent("zone.trust.geo_mock.UPDATE_NOTIFICATION").setPackage(Host.app.packageName)
        Host.app.sendBroadcast(android.content.Intent(geo).putExtra("extra_geo_lat", 1.5).putExtra("extra_geo_lon", -2.25))
        Host.run(300)
        var n = f.notification()
        assertEquals(listOf("↓ 0 B ↑ 0 B", "Location: 1.5000000, -2.2500000"),
            n.extras.getCharSequenceArray("android.textLines")!!.map { it.toString() })
        assertEquals(listOf("Stop", "Open map"), n.actions.map { it.title.toString() })
        val map = shadowOf(n.actions[1].actionIntent).savedIntent
        assertEquals("geo:1.5,-2.25?q=1.5,-2.25(Current location)", map.data.toString())

        Host.app.sendBroadcast(geo)
        Host.run(300)
        n = f.notification()
        assertEquals(1, n.extras.getCharSequenceArray("android.textLines")!!.size)
        assertEquals(listOf("Stop"), n.actions.map { it.title.toString() })
    }
}
