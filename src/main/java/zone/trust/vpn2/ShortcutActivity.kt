/*
 * Handles a launcher shortcut tap: it reads the shortcut id and its data extras, checks the
 * account, then starts the service with the stored config, switches the running service's
 * outbound, stops it, or falls back to opening MainActivity. start checks the config and may ask
 * for VPN consent, keeping the launch in pendingStart so that onActivityResult can resume it
 * through runPendingStart. runPendingStart stops a busy service and polls until it goes idle
 * before running the stored launch.
 */
package zone.trust.vpn2

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.core.ShortcutHelper
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import zone.trust.vpn2.bg.BoxService
import zone.trust.vpn2.bg.ProxyService
import zone.trust.vpn2.bg.VPNService
import zone.trust.vpn2.constant.Status

class ShortcutActivity : Activity() {
    private var id = ""
    internal var title = ""
    private var pendingStart: (() -> Unit)? = null

    /**
     * Requires a non-empty token, uConf equal to "true" and sMemberTo parsing as a millisecond
     * time later than now; an unparsable sMemberTo denies.
     */
    private fun accountAllowsConnection(): Boolean {
        if (Settings.dartPreference("token").isEmpty()) return false
        if (Settings.dartPreference("uConf") != "true") return false
        return Settings.dartPreference("sMemberTo").toLongOrNull()?.let {
            it > System.currentTimeMillis()
        } ?: false
    }

    /**
     * Matching ignores case, so "Auto-EU" gives the prefix "eu." and matches "EU.fra" but not
     * "eu". Malformed JSON or a missing outbounds array throws and yields false.
     */
    private fun hasOutbound(content: String, tag: String): Boolean = try {
        val target = tag.lowercase()
        // "auto-<group>" matches any outbound tagged "<group>.<...>"
        val prefix = target.takeIf { it.startsWith("auto-") }
            ?.removePrefix("auto-")
            ?.plus(".")
        (JsonParser.parseString(content).asJsonObject.asMap()["outbounds"] as JsonArray?)!!.any {
            val actual = it.asJsonObject.get("tag")?.asString?.lowercase().orEmpty()
            if (prefix != null) actual.startsWith(prefix) else actual == target
        }
    } catch (_: Throwable) {
        false
    }

    /**
     * Hands the shortcut id to MainActivity in a new or cleared task, then closes this activity.
     */
    private fun openApp(reason: String) {
        startActivity(Intent("dev.appshortcutsmenu.action.SHORTCUT").setClass(this, MainActivity::class.java)
            .putExtra("dev.appshortcutsmenu.extra.ID", id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    /**
     * Stores tag as the default proxy and as the shortcut selection, then republishes the
     * shortcuts so they reflect it.
     */
    internal fun remember(tag: String) {
        Settings.injectDefaultProxy(tag)
        Settings.defaultProxy = tag
        ShortcutActions.setSelectedTag(tag)
        ShortcutActions.publish(Application.application)
    }

    private fun start(tag: String) {
        val activeContent = Settings.activeConfigContent
        val content = activeContent.ifBlank { Settings.alwaysOnConfigContent }
        // Options come from the same source as the content, so an active config is never paired
        // with the always-on options.
        val options = if (activeContent.isNotBlank()) {
            Settings.configOptions
        } else {
            Settings.alwaysOnConfigOptions
        }
        // Any missing piece, or a tag with no matching outbound, opens the app instead of
        // starting.
        if (tag.isEmpty() || content.isBlank() || options.isBlank() || !hasOutbound(content, tag)) {
            openApp("config: content=${content.length}, options=${options.length}, tag=$tag")
            return
        }
        // Stored so that the launch can run after the permission dialog reports back to
        // onActivityResult.
        pendingStart = { startService(tag, content, options) }
        if (Settings.serviceClass() == VPNService::class.java) {
            // prepare returns an Intent while consent is still needed and null once it is granted;
            // an exception is treated like null.
            val permission = runCatching { VpnService.prepare(this) }.getOrNull()
            if (permission != null) {
                startActivityForResult(permission, VPN_PERMISSION_REQUEST_CODE)
                return
            }
        }
        runPendingStart()
    }

    private fun runPendingStart() {
        val action = pendingStart ?: run {
            finish()
            return
        }
        if (!isBusy()) {
            action()
            return
        }
        // A running service is stopped first. Polling every 100 ms runs the action once both
        // services are Stopped or absent, or after 8000 ms either way.
        BoxService.stop()
        val handler = Handler(Looper.getMainLooper())
        val deadline = SystemClock.elapsedRealtime() + 8000
        handler.post(object : Runnable {
            override fun run() {
                if (!isBusy() || SystemClock.elapsedRealtime() > deadline) {
                    action()
                } else {
                    handler.postDelayed(this, 100)
                }
            }
        })
    }

    /**
     * Busy means that either service instance exists with a status other than Stopped.
     */
    private fun isBusy(): Boolean = listOf(
        VPNService.instance?.currentStatus,
        ProxyService.instance?.currentStatus
    ).any { it != null && it != Status.Stopped }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != VPN_PERMISSION_REQUEST_CODE) return
        if (resultCode == RESULT_OK) {
            runPendingStart()
        } else {
            // Denied consent goes to MainActivity's denied-permission handling instead of
            // starting.
            MainActivity.openWithVpnPermissionDenied(this)
            finish()
        }
    }

    private fun startService(tag: String, content: String, options: String) {
        Settings.clearWarmupState()
        remember(tag)
        ShortcutActions.pendingNotificationTitle = title
        val application = Application.application
        // Only the id returned by stashConfigContent travels in the intent, and the options are
        // rewritten so that tag becomes the default outbound.
        val intent = Intent(application, Settings.serviceClass())
            .putExtra(BoxService.EXTRA_STARTED_BY_APP, true)
            .putExtra(
                BoxService.EXTRA_CONFIG_CONTENT_ID,
                BoxService.stashConfigContent(content)
            )
            .putExtra(BoxService.EXTRA_CONFIG_OPTIONS, options.withDefaultProxy(tag))
        // From API 26 a service started in the background must be started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(application, intent)
        } else {
            application.startService(intent)
        }
        finish()
    }

    private fun switchServer(tag: String) {
        if (tag.isEmpty()) {
            openApp("no tag")
            return
        }
        // Selection runs on an IO coroutine and any failure is swallowed; the activity finishes
        // without waiting for it.
        GlobalScope.launch(Dispatchers.IO) {
            runCatching {
                Libbox.newStandaloneCommandClient().selectOutbound("select", tag)
                remember(tag)
                if (title.isNotEmpty()) Settings.notificationTitle = title
            }
        }
        finish()
    }

    /**
     * Returns the options unchanged when they do not parse as a JSON object.
     */
    private fun String.withDefaultProxy(tag: String): String = try {
        JsonParser.parseString(this).asJsonObject.also { it.setDefaultOutbound(tag) }.toString()
    } catch (_: Throwable) {
        this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = ShortcutHelper.getShortcutId(intent)
        // A locked user or an intent with no shortcut id ends here.
        if (!Settings.isUserUnlocked() || id == null) {
            finish()
            return
        }
        this.id = id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            getSystemService(ShortcutManager::class.java)?.reportShortcutUsed(id)
        }
        // Any entry here is unsupported and fails
        val shortcuts = ShortcutHelper.getShortcuts(this).iterator()
        if (shortcuts.hasNext()) {
            if (shortcuts.next() == null) throw NullPointerException()
            throw ClassCastException()
        }
        // String extras under the data prefix become a map keyed by the rest of the key, so
        // "dev.appshortcutsmenu.data.tag" becomes "tag"; values that are not strings are dropped.
        val values = intent?.extras?.keySet()
            ?.filter { it.startsWith("dev.appshortcutsmenu.data.") }
            ?.mapNotNull { key -> intent?.getStringExtra(key)?.let { key.removePrefix("dev.appshortcutsmenu.data.") to it } }
            ?.toMap()
            .orEmpty()
        var tag = values["tag"].orEmpty()
        title = values["title"].orEmpty()
        if (!accountAllowsConnection()) {
            openApp("account")
            return
        }
        val connected = ShortcutActions.isConnected()
        if (ShortcutActions.isCurrentItem(id)) {
            // For the current shortcut, an id without ':' reuses the stored selection, or
            // defaultProxy when there is none.
            val current = ShortcutActions.getSelectedTag().ifEmpty { Settings.defaultProxy }
            if (!id.contains(':') && current.isNotEmpty()) tag = current
            // While connected, a ':' id whose tag does not contain the current tag switches
            // server; any other tap stops the service, acting as a toggle.
            if (!connected) start(tag) else if (id.contains(':') && !tag.contains(current)) switchServer(tag) else {
                BoxService.stop(true)
                finish()
            }
        } else if (connected) {
            switchServer(tag)
        } else {
            start(tag)
        }
    }

    companion object {
        private const val VPN_PERMISSION_REQUEST_CODE = 1202
    }
}
