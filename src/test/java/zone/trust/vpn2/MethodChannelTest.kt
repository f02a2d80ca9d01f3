/*
 * Runs the app's method channel end to end under Robolectric. Each test calls a method through
 * Host, pumps the main looper with Host.run so the service and engine can settle, and then checks
 * the reply, the events pushed on the two group channels, the Settings fields or the foreground
 * notification. Fixture holds the shared setup: start() launches a fresh activity, wipes the
 * preferences and the Settings statics, and runs setup. finish() cancels every stream opened by
 * listen, stops the box service and closes any core still current. Because Fixture is an object,
 * its listened list is shared across tests, so finish must run after each test that listens.
 */
package zone.trust.vpn2

import android.app.NotificationManager
import android.content.SharedPreferences
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.flutter.plugin.common.Reply
import io.nekohasekai.libbox.CoreService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import zone.trust.vpn2.bg.BoxService
import zone.trust.vpn2.bg.ProxyService
import zone.trust.vpn2.bg.VPNService
import zone.trust.vpn2.example.Host

/**
 * Channel names for Host.call and Host.messenger.listen: METHOD takes the calls, while GROUPS and
 * ACTIVE carry group lists as JSON strings that group() parses.
 */
const val METHOD = "zone.trust.vpn2/method"
const val GROUPS = "zone.trust.vpn2/groups"
const val ACTIVE = "zone.trust.vpn2/active-groups"

/** select [auto-eu, de.1, nl.1], urltest auto-eu [de.1, nl.1], two servers. */
const val CONFIG = """{"outbounds":[{"type":"selector","tag":"select","outbounds":["auto-eu","de.1","nl.1"]},
{"type":"urltest","tag":"auto-eu","outbounds":["de.1","nl.1"]},
{"type":"vless","tag":"de.1","server":"de1.example.net","server_port":443},
{"type":"vless","tag":"nl.1","server":"nl1.example.net","server_port":8443}]}"""

/** Shared by both test classes: a fresh app with setup done and the static state of the last test cleared. */
object Fixture {
    /**
     * Holds the channels opened by listen(); finish() cancels each one and empties the list, since
     * the Fixture object outlives every test.
     */
    val listened = ArrayList<String>()

    /**
     * The FlutterSharedPreferences that Settings reads. It keeps (by lazy) the one of the first
     * Application of the test JVM, as a process has one; each test here has a new Application.
     */
    val prefs: SharedPreferences
        get() = Settings::class.java.getDeclaredMethod("getCePreferences").apply { isAccessible = true }
            .invoke(Settings) as SharedPreferences

    /**
     * Order matters: Host.launch creates the Application first, then the preferences and the
     * Settings statics are reset so no value carries over from an earlier test, and only then is
     * setup called; ok throws unless that reply is a success.
     */
    fun start() {
        Host.launch()
        prefs.edit().clear().commit()
        Settings.clearWarmupState()
        Settings.stoppedByUser = false
        Settings.activeConfigContent = ""
        Settings.configOptions = ""
        Settings.warmupSelectedServer = ""
        Settings.clearSelectedByGroupCache()
        ok(Host.call(METHOD, "setup", null))
    }

    /**
     * Streams are cancelled before the service stops, and the 300 ms run lets the stop take effect
     * before the core is closed; the ?. skips the close when no core is current.
     */
    fun finish() {
        listened.forEach { Host.messenger.cancel(it, null) }
        listened.clear()
        BoxService.stop()
        Host.run(300)
        CoreService.current()?.close()
    }

    fun call(method: String, args: Any? = null) = Host.call(METHOD, method, args)

    /** Calls [method] on [channel], which waits for the user; the list gets the reply that comes later. */
    fun callLater(channel: String, method: String, args: Any? = null): List<Reply> {
        // Synchronized so the reply callback can add to the list from any thread.
        val replies = java.util.Collections.synchronizedList(ArrayList<Reply>())
        // A null immediate result shows the call is still pending; the callback fills the list
        // later, so an empty list means no answer yet.
        assertNull(Host.call(channel, method, args) { replies.add(it) })
        return replies
    }

    /**
     * An Error or a null reply fails the test, with the reply in the message.
     */
    fun ok(reply: Reply?): Any? = (reply as? Reply.Success ?: throw AssertionError("not a success: $reply")).value

    fun listen(channel: String): MutableList<String> {
        val events = java.util.Collections.synchronizedList(ArrayList<String>())
        // Every event is cast to String, so a non-string event throws inside the handler.
        Host.messenger.listen(channel, null) { events.add(it as String) }
        listened.add(channel)
        return events
    }

    /** The named group of the last event. */
    fun group(events: List<String>, tag: String): JsonObject =
        JsonParser.parseString(events.last()).asJsonArray.map { it.asJsonObject }.first { it["tag"].asString == tag }

    /**
     * Casts first, so a reply value that is not a String fails with ClassCastException.
     */
    fun json(value: Any?): JsonObject = JsonParser.parseString(value as String).asJsonObject

    /**
     * last throws when no notification has been posted.
     */
    fun notification() = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications.last()
}

@RunWith(RobolectricTestRunner::class)
@Config(application = zone.trust.vpn2.Application::class)
class MethodChannelTest {
    private val f = Fixture

    @Before fun setUp() = f.start()
    @After fun tearDown() = f.finish()

    /**
     * The steps build on each other: options set before start give the selector its first pick,
     * select_outbound then moves it, url_test gives delays with status 2, the reset zeroes them,
     * and a restart with a new config keeps the last selection.
     */
    @Test
    fun startSelectUrlTestResetRestart_pushGroupsOnBothChannels() {
        // Arguments of the wrong type are answered as errors.
        assertTrue(listOf("change_vpn_options" to mapOf("a" to 1), "start" to "x", "restart" to "x").all { f.call(it.first, it.second) is Reply.Error })
        // change_vpn_options takes its options as a JSON string, not a map.
        f.ok(f.call("change_vpn_options", """{"enable-tun":true,"default-proxy":"de.1"}"""))
        // Both channels are listened to before the start.
        val groups = f.listen(GROUPS)
        val active = f.listen(ACTIVE)
        // The reply comes at once; the run after it gives the service time to reach Started.
        assertEquals(true, f.ok(f.call("start", mapOf("saveConfig" to true, "configContent" to CONFIG))))
        Host.run(1500)
        val state = f.ok(f.call("get_service_state")) as Map<*, *>
        assertEquals("Started", state["status"])
        assertEquals(true, state["vpnMode"])
        assertNotNull(VPNService.instance)
        // The options' default-proxy reached the engine: the selector starts on de.1.
        assertEquals("de.1", f.group(groups, "select")["selected"].asString)
        assertEquals("de.1", f.group(active, "select")["selected"].asString)

        assertEquals(true, f.ok(f.call("select_outbound", mapOf("groupTag" to "select", "outboundTag" to "nl.1"))))
        Host.run(300)
        assertEquals("nl.1", f.group(groups, "select")["selected"].asString)

        assertEquals(true, f.ok(f.call("url_test", mapOf("groupTag" to "auto-eu"))))
        Host.run(300)
        val tested = f.group(active, "auto-eu")
        // Every item of the urltest group needs status 2 and a positive delay, read from the
        // active channel.
        assertTrue(tested["items"].asJsonArray.all { it.asJsonObject["url-test-status"].asInt == 2 && it.asJsonObject["url-test-delay"].asInt > 0 })

        assertEquals(true, f.ok(f.call("reset_cached_groups_status")))
        Host.run(300)
        // The reset must reach the groups channel as well, with delay 0 for each item.
        assertTrue(f.group(groups, "auto-eu")["items"].asJsonArray.all { it.asJsonObject["url-test-delay"].asInt == 0 })

        // Restart with a config of one selector and no default: the selection made above is kept
        // in the options and applies to the new engine.
        val config2 = """{"outbounds":[{"type":"selector","tag":"select","outbounds":["de.1","nl.1"]},
            {"type":"vless","tag":"de.1","server":"a","server_port":1},{"type":"vless","tag":"nl.1","server":"b","server_port":2}]}"""
        assertEquals(true, f.ok(f.call("restart", mapOf("saveConfig" to true, "configContent" to config2))))
        Host.run(2000)
        // config2 has no urltest, so the last groups event lists only select.
        assertEquals(listOf("select"), JsonParser.parseString(groups.last()).asJsonArray.map { it.asJsonObject["tag"].asString })
        // nl.1 comes from the earlier select_outbound kept in the options, since config2 sets no
        // default.
        assertEquals("nl.1", f.group(active, "select")["selected"].asString)
        assertEquals("Started", (f.ok(f.call("get_service_state")) as Map<*, *>)["status"])
    }

    /**
     * Firing the notification's Stop action marks stopped_by_user, unlike a stop through the
     * channel, and a start by the system clears the mark again.
     */
    @Test
    fun notificationShowsTrafficAndStopActionStopsByUser() {
        f.ok(f.call("start", mapOf("saveConfig" to true, "configContent" to CONFIG)))
        Host.run(2500)
        val n = f.notification()
        assertEquals("Trust.Zone VPN V2", n.extras.getCharSequence("android.title").toString())
        assertEquals("↓ 0 B ↑ 0 B", n.extras.getCharSequence("android.text").toString())
        assertEquals(listOf("Stop"), n.actions.map { it.title.toString() })

        assertEquals(false, f.ok(f.call("stopped_by_user")))
        // Sends the action's PendingIntent as a tap on the button would.
        n.actions[0].actionIntent.send()
        Host.run(500)
        assertEquals("Stopped", (f.ok(f.call("get_service_state")) as Map<*, *>)["status"])
        assertEquals(true, f.ok(f.call("stopped_by_user")))
        // A later start by the system clears it.
        Host.app.startService(android.content.Intent("android.net.VpnService").setClass(Host.app, VPNService::class.java))
        Host.run(1500)
        assertEquals(false, f.ok(f.call("stopped_by_user")))
    }

    /**
     * A normal start and stop first leave the always-on copies of the options and config; clearing
     * activeConfigContent then shows that the system start builds select and auto-eu from those
     * copies.
     */
    @Test
    fun systemStartUsesAlwaysOnCopies_startWhileStoppingRunsOnceStopped() {
        f.ok(f.call("change_vpn_options", """{"enable-tun":true}"""))
        f.ok(f.call("start", mapOf("saveConfig" to true, "configContent" to CONFIG)))
        Host.run(1500)
        f.ok(f.call("stop"))
        Host.run(500)
        // Leaves only the always-on copy to start from.
        Settings.activeConfigContent = ""
        // Always-on: the system starts the service with no extras of the app.
        Host.app.startService(android.content.Intent("android.net.VpnService").setClass(Host.app, VPNService::class.java))
        Host.run(1500)
        assertEquals(listOf("select", "auto-eu"), CoreService.current()!!.groups().map { it.tag })

        // With the status forced to Stopping, a start is accepted but deferred, which
        // startCoreAfterStartingService records.
        Host.activity.get().serviceStatus.value = zone.trust.vpn2.constant.Status.Stopping
        assertEquals(true, f.ok(f.call("start", mapOf("configContent" to CONFIG.replace("nl.1", "fr.1")))))
        assertTrue(Settings.startCoreAfterStartingService)
        // Finishing the stop lets the deferred start run: the flag drops to false, and the first
        // group holds fr.1 from the replaced config.
        BoxService.stop()
        Host.run(2500)
        assertEquals(false, Settings.startCoreAfterStartingService)
        val items = CoreService.current()!!.groups().first().items
        // items is an iterator, so generateSequence drains it into a list of tags.
        assertTrue("fr.1" in generateSequence { if (items.hasNext()) items.next().tag else null }.toList())
    }

    /**
     * In proxy mode VPNService stays unset and the state shows vpnMode and tunnel false; a stop
     * through the channel leaves stopped_by_user false.
     */
    @Test
    fun proxyModeStartThenStop() {
        // The Dart side writes the mode in plain text.
        f.prefs.edit().putString("flutter.service-mode", "proxy").commit()
        f.ok(f.call("start", mapOf("saveConfig" to true, "configContent" to CONFIG)))
        Host.run(1500)
        assertNull(VPNService.instance)
        assertEquals(mapOf("status" to "Started", "warmupMode" to false, "vpnMode" to false, "tunnel" to false),
            f.ok(f.call("get_service_state")))
        assertEquals(true, f.ok(f.call("stop")))
        Host.run(500)
        assertNull(ProxyService.instance)
        assertEquals("Stopped", (f.ok(f.call("get_service_state")) as Map<*, *>)["status"])
        assertEquals(false, f.ok(f.call("stopped_by_user")))
    }

    /**
     * A non-map argument fails. With a map, the warmup runs in ProxyService rather than
     * VPNService, and the group tag is stored lower-cased, so "Auto-EU" becomes "auto-eu".
     */
    @Test
    fun startWarmupRunsProxyEngineForGroup() {
        assertTrue(f.call("start_warmup", "x") is Reply.Error)
        f.ok(f.call("change_vpn_options", """{"enable-tun":true,"default-proxy":"de.1"}"""))
        assertEquals(true, f.ok(f.call("start_warmup", mapOf("configContent" to CONFIG, "groupTag" to "Auto-EU"))))
        Host.run(1500)
        assertEquals(zone.trust.vpn2.constant.Status.Started, ProxyService.instance!!.currentStatus)
        assertNull(VPNService.instance)
        assertEquals(true, (f.ok(f.call("get_service_state")) as Map<*, *>)["warmupMode"])
        assertEquals("auto-eu", Settings.warmupGroupTag)
        // A running warmup engine answers a URL test at once, without testing.
        assertEquals(true, f.ok(f.call("url_test", mapOf("groupTag" to "auto-eu"))))
    }

    @Test
    fun parseAndGenerateConfigAndClearSavedConfig() {
        val dir = Host.app.filesDir
        val path = File(dir, "in.json").apply { writeText("{\n  \"outbounds\": [ ]\n}") }.path
        val temp = File(dir, "out.json").path
        // parse_config reads path, writes compact JSON to tempPath and replies with an empty
        // string.
        assertEquals("", f.ok(f.call("parse_config", mapOf("path" to path, "tempPath" to temp, "debug" to false))))
        assertEquals("""{"outbounds":[]}""", File(temp).readText())
        // A missing input file is an error, not an empty result.
        assertTrue(f.call("parse_config", mapOf("path" to File(dir, "none").path, "tempPath" to temp)) is Reply.Error)

        assertEquals("""{"a":[1]}""", f.ok(f.call("parse_content", mapOf("content" to "{ \"a\" : [1] }", "debug" to false))))
        // A bare string argument is rejected even though it is valid JSON.
        assertTrue(f.call("parse_content", "[1,2]") is Reply.Error)
        assertTrue(f.call("generate_config", mapOf("path" to "")) is Reply.Error)

        File(dir, "c.json").writeText(CONFIG)
        assertEquals(true, f.ok(f.call("change_vpn_options", """{"default-proxy":"nl.1"}""")))
        val built = f.json(f.ok(f.call("generate_config", mapOf("path" to File(dir, "c.json").path))))
        // The selector's default is nl.1 from the default-proxy option set just above; CONFIG has
        // no default of its own.
        assertEquals("nl.1", built["outbounds"].asJsonArray[0].asJsonObject["default"].asString)

        assertEquals(true, f.ok(f.call("clear_saved_config")))
        assertEquals(listOf("", "", ""), listOf(Settings.configOptions, Settings.alwaysOnConfigOptions, Settings.activeConfigContent))
    }

    @Test
    fun coreCalls_ruleSetsLogsWarpRelayTransport() {
        assertEquals(true, f.ok(f.call("import_rule_sets", mapOf("workingPath" to Host.app.cacheDir.path))))

        // clear_logs empties stderr2.log in filesDir without deleting it, since readText still
        // succeeds afterwards.
        val log = File(Host.app.filesDir, "stderr2.log").apply { writeText("old lines") }
        assertEquals(true, f.ok(f.call("clear_logs")))
        assertEquals("", log.readText())

        val warp = f.json(f.ok(f.call("generate_warp_config",
            mapOf("license-key" to "LIC", "previous-account-id" to "acc-1", "previous-access-token" to "tok-1"))))
        // The previous account id and token and the license key come back unchanged in the warp
        // config.
        assertEquals(listOf("acc-1", "tok-1", "LIC"), listOf("account-id", "access-token", "license").map { warp[it].asString })

        val relay = f.json(f.ok(f.call("start_desync_relay", """{"tag":"r1","listen":"127.0.0.1","listen_port":1080}""")))
        assertEquals("127.0.0.1:1080", relay["listen"].asString)
        // desync_relay_stats takes the tag as a plain string; the map form below is an error.
        assertEquals(true, f.json(f.ok(f.call("desync_relay_stats", "r1")))["running"].asBoolean)
        assertEquals(true, f.ok(f.call("stop_desync_relay")))
        assertEquals(false, f.json(f.ok(f.call("desync_relay_stats", "r1")))["running"].asBoolean)
        assertTrue(f.call("desync_relay_stats", mapOf("tag" to "r1")) is Reply.Error)

        val args = mapOf("config" to """{"outbounds":[{"tag":"t1"},{"tag":"t2"}]}""", "port" to 2080, "ipv6" to true)
        val proxies = f.json(f.ok(f.call("start_transport_proxies", args)))
        // With ipv6 true the proxies listen on ::1.
        assertEquals("::1", proxies["listen"].asString)
        assertEquals(JsonArray().apply { add("t1"); add("t2") }, proxies["outbounds"])
        val seed = f.json(f.ok(f.call("transport_seed_info")))
        // The seed info reports the port given to start_transport_proxies.
        assertEquals(2080, seed["port"].asInt)
        assertEquals(true, seed["running"].asBoolean)
        assertEquals(true, f.ok(f.call("stop_transport_proxy")))
        assertEquals(false, f.json(f.ok(f.call("transport_seed_info")))["running"].asBoolean)
    }
}
