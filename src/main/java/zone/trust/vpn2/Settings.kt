/*
 * Holds process-wide state for the VPN and proxy services. Warmup requests and per-group server
 * choices live only in memory, each guarded by its own lock, while settings are read from and
 * written to a SharedPreferences file on every access. Most persisted values go through
 * Encoder.encode on write and Encoder.decode on read. When the user is still locked, every setter
 * writes nothing and every getter falls back to its default. serviceMode picks the service class,
 * and rebuildServiceMode reports when that choice has changed.
 */
package zone.trust.vpn2

import android.app.UiModeManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.SystemClock
import android.os.UserManager
import androidx.core.content.edit
import androidx.core.content.getSystemService
import com.google.gson.JsonParser
import java.util.LinkedHashMap
import zone.trust.vpn2.bg.ProxyService
import zone.trust.vpn2.bg.VPNService
import zone.trust.vpn2.constant.SettingsKey
import zone.trust.vpn2.utils.Encoder

object Settings {

    var alwaysOnVpnActive = false

    @Volatile
    var stoppedByUser = false

    /**
     * Counts warmup requests since the last clearWarmupState; for example, three
     * registerWarmupRequest calls after a clear leave it at 3.
     */
    @Volatile var warmupRequestVersion: Long = 0L
    /**
     * Uses SystemClock.elapsedRealtime of the latest request, which counts from boot and ignores
     * wall-clock changes; 0 after a clear.
     */
    @Volatile var warmupLastRequestAtMs: Long = 0

    /**
     * Set by registerWarmupRequest and emptied by clearWarmupState, while lastWarmupGroupTag keeps
     * the tag past a clear.
     */
    var warmupGroupTag: String = ""
    private val warmupLock = Any()
    /**
     * registerWarmupRequest never touches this; only the stop-time check at
     * shouldClearSelectedByGroupCacheOnStop resets it.
     */
    @Volatile private var preserveSelectedByGroupCacheOnce = false

    var warmupMode: Boolean = false
    var saveConfig: Boolean = false

    var activeConfigContent: String = ""
    var configOptions: String = ""

    @Volatile var warmupSelectedServer: String = ""
    @Volatile var lastWarmupGroupTag: String = ""
    /**
     * Keys are normalized group tags. Insertion order is kept, and the snapshot copy carries it,
     * but overwriting an existing key does not move it.
     */
    private val selectedByGroupCache = LinkedHashMap<String, String>()
    private val selectedByGroupLock = Any()

    /**
     * Lazy, so the file is opened on first real use, which the preferences getter allows only once
     * the user is unlocked.
     */
    private val cePreferences by lazy {
        Application.application.applicationContext.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE,
        )
    }

    /**
     * For example, " Auto " and "auto" both become "auto" and share one cache entry.
     */
    private fun normalizeGroupTag(groupTag: String): String {
        return groupTag.trim().lowercase()
    }

    fun clearSelectedByGroupCache() {
        synchronized(selectedByGroupLock) {
            selectedByGroupCache.clear()
        }
    }

    /**
     * Leaves lastWarmupGroupTag and warmupSelectedServer as they are.
     */
    fun clearWarmupState() {
        synchronized(warmupLock) {
            warmupMode = false
            warmupGroupTag = ""
            warmupRequestVersion = 0L
            warmupLastRequestAtMs = 0L
        }
    }

    /**
     * The stored key is "flutter." plus the encoded name. A missing key or a locked user yields
     * the decoded form of an empty string.
     */
    fun dartPreference(name: String): String {
        val encodedKey = Encoder.encode(name)
        val prefs = Settings.preferences
        return Encoder.decode(
            prefs?.getString(
                "flutter.${encodedKey}", ""
            ).orEmpty()
        )
    }

    /**
     * Goes to preferences on each get and set with no caching, so a write made while locked is
     * lost rather than deferred.
     */
    var alwaysOnConfigContent: String
        get() {
            return Encoder.decode(Settings.preferences?.getString(SettingsKey.ALWAYS_ON_CONFIG_CONTENT, "").orEmpty())
        }
        set(value) {
            Settings.preferences?.edit {
                putString(SettingsKey.ALWAYS_ON_CONFIG_CONTENT, Encoder.encode(value))
            }
        }

    var alwaysOnConfigOptions: String
        get() {
            return Encoder.decode(Settings.preferences?.getString(SettingsKey.ALWAYS_ON_CONFIG_OPTIONS, "").orEmpty())
        }
        set(value) {
            Settings.preferences?.edit {
                putString(SettingsKey.ALWAYS_ON_CONFIG_OPTIONS, Encoder.encode(value))
            }
        }

    /**
     * Booleans are stored as encoded "true"/"false" strings; any decoded value other than exactly
     * "true" reads as false.
     */
    var askedNotifiers: Boolean
        get() {
            return Encoder.decode(
                Settings.preferences?.getString(SettingsKey.ASKED_NOTIFIERS, "false") ?: "false"
            ) == "true"
        }
        set(value) {
            Settings.preferences?.edit {
                putString(SettingsKey.ASKED_NOTIFIERS, Encoder.encode(value.toString()))
            }
        }

    var debugMode: Boolean
        get() {
            return Encoder.decode(
                Settings.preferences?.getString(SettingsKey.DEBUG_MODE, "false") ?: "false"
            ) == "true"
        }
        set(value) {
            Settings.preferences?.edit {
                putString(SettingsKey.DEBUG_MODE, Encoder.encode(value.toString()))
            }
        }

    var defaultProxy: String
        get() {
            return Encoder.decode(Settings.preferences?.getString(SettingsKey.DEFAULT_PROXY, "").orEmpty())
        }
        set(value) {
            Settings.preferences?.edit {
                putString(SettingsKey.DEFAULT_PROXY, Encoder.encode(value))
            }
        }

    /**
     * Same encoded-string layout as askedNotifiers, but with "true" as the fallback passed to
     * decode.
     */
    var disableMemoryLimit: Boolean
        get() {
            return Encoder.decode(
                Settings.preferences?.getString(SettingsKey.DISABLE_MEMORY_LIMIT, "true") ?: "true"
            ) == "true"
        }
        set(value) {
            Settings.preferences?.edit {
                putString(SettingsKey.DISABLE_MEMORY_LIMIT, Encoder.encode(value.toString()))
            }
        }

    var dynamicNotification: Boolean
        get() {
            return Encoder.decode(
                Settings.preferences?.getString(SettingsKey.DYNAMIC_NOTIFICATION, "true") ?: "true"
            ) == "true"
        }
        set(value) {
            Settings.preferences?.edit {
                putString(SettingsKey.DYNAMIC_NOTIFICATION, Encoder.encode(value.toString()))
            }
        }

    var locale: String
        get() {
            return Encoder.decode(Settings.preferences?.getString(SettingsKey.LOCALE, "").orEmpty())
        }
        set(value) {
            Settings.preferences?.edit {
                putString(SettingsKey.LOCALE, Encoder.encode(value))
            }
        }

    var notificationTitle: String
        get() {
            return Encoder.decode(Settings.preferences?.getString(SettingsKey.NOTIFICATION_TITLE, "").orEmpty())
        }
        set(value) {
            Settings.preferences?.edit {
                putString(SettingsKey.NOTIFICATION_TITLE, Encoder.encode(value))
            }
        }

    /**
     * Any decoded value other than "vpn" makes serviceClass choose ProxyService and
     * rebuildServiceMode treat the mode as "proxy".
     */
    var serviceMode: String
        get() {
            return Encoder.decode(
                Settings.preferences?.getString(SettingsKey.SERVICE_MODE, "vpn") ?: "vpn"
            )
        }
        set(value) {
            Settings.preferences?.edit {
                putString(SettingsKey.SERVICE_MODE, Encoder.encode(value))
            }
        }

    /**
     * Unlike its neighbours, this is a plain boolean with no encoding, and it reads false while
     * the user is locked.
     */
    var startCoreAfterStartingService: Boolean
        get() {
            return Settings.preferences?.getBoolean(
                SettingsKey.START_CORE_ON_STARTING_SERVICE,
                false
            ) ?: false
        }
        set(value) {
            Settings.preferences?.edit {
                putBoolean(SettingsKey.START_CORE_ON_STARTING_SERVICE, value)
            }
        }

    var startedByUser: Boolean
        get() {
            return Encoder.decode(
                Settings.preferences?.getString(SettingsKey.STARTED_BY_USER, "false") ?: "false"
            ) == "true"
        }
        set(value) {
            Settings.preferences?.edit {
                putString(SettingsKey.STARTED_BY_USER, Encoder.encode(value.toString()))
            }
        }

    var systemProxyEnabled: Boolean
        get() {
            return Encoder.decode(
                Settings.preferences?.getString(SettingsKey.SYSTEM_PROXY_ENABLED, "true") ?: "true"
            ) == "true"
        }
        set(value) {
            Settings.preferences?.edit {
                putString(SettingsKey.SYSTEM_PROXY_ENABLED, Encoder.encode(value.toString()))
            }
        }

    /**
     * True only when the current UI mode type is television.
     */
    fun isAndroidTV(context: Context): Boolean =
        (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION

    /**
     * Below Android N no locked state is checked, so this returns true; it is also true when no
     * UserManager is available.
     */
    fun isUserUnlocked(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val userManager = Application.application.getSystemService<UserManager>()
            if (userManager != null && !userManager.isUserUnlocked) {
                return false
            }
        }
        return true
    }

    // Credential-encrypted preferences are only readable after the user has unlocked the device.
    private val preferences: SharedPreferences?
        get() = when {
            isUserUnlocked() -> cePreferences
            else -> null
        }

    /**
     * Rewrites both the in-memory configOptions and the persisted alwaysOnConfigOptions; blank or
     * unparsable JSON is returned unchanged, so failures are silent.
     */
    fun injectDefaultProxy(outboundTag: String) {
        fun inject(
            defaultValue: String,
            configContent: String
        ): String {
            if (configContent.isBlank()) {
                return configContent
            }
            // Catching Throwable covers parse errors and non-object roots, since asJsonObject
            // throws on, for example, a JSON array.
            return try {
                val conf = JsonParser.parseString(configContent).asJsonObject
                conf.setDefaultOutbound(defaultValue)
                conf.toString()
            } catch (e: Throwable) {
                configContent
            }
        }

        configOptions = inject(outboundTag, configOptions)
        // While locked this setter writes nothing, so configOptions can change while the stored
        // always-on options do not.
        alwaysOnConfigOptions = inject(outboundTag, alwaysOnConfigOptions)
    }

    fun preserveSelectedByGroupCacheForNextStop() {
        preserveSelectedByGroupCacheOnce = true
    }

    /**
     * Returns true only when the mapped mode differs from the last call's, and always on the first
     * call because currentServiceMode starts null. Example: "proxy" then "socks" both map to
     * "proxy", so the second call returns false.
     */
    suspend fun rebuildServiceMode(): Boolean {
        val newModeName = if (Settings.serviceMode == "vpn") "vpn" else "proxy"
        val oldModeName = Settings.currentServiceMode

        return if (oldModeName == newModeName) {
            false
        } else {
            Settings.currentServiceMode = newModeName
            true
        }
    }

    /**
     * A blank tag is ignored and leaves all warmup state untouched. All fields change inside the
     * lock, so clearWarmupState cannot leave them half-updated.
     */
    fun registerWarmupRequest(groupTag: String) {
        if (groupTag.isBlank()) return
        synchronized(warmupLock) {
            warmupMode = true
            warmupGroupTag = groupTag
            lastWarmupGroupTag = groupTag
            warmupRequestVersion += 1L
            warmupLastRequestAtMs = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Entries with a blank normalized key or a blank value are skipped. Tags absent from the map
     * keep their old values. When two keys normalize alike, the later one wins: {"Auto":"a","auto
     * ":"b"} stores "auto" -> "b".
     */
    fun rememberSelectedByGroup(selectedByGroup: Map<String, String>) {
        if (selectedByGroup.isEmpty()) return
        synchronized(selectedByGroupLock) {
            selectedByGroup.forEach { (groupTag, selectedTag) ->
                val normalizedGroupTag = normalizeGroupTag(groupTag)
                if (normalizedGroupTag.isBlank() || selectedTag.isBlank()) {
                    return@forEach
                }
                selectedByGroupCache[normalizedGroupTag] = selectedTag
            }
        }
    }

    /**
     * Returns "" for a blank tag or a tag that was never remembered.
     */
    fun selectedByGroup(groupTag: String): String {
        val normalizedGroupTag = normalizeGroupTag(groupTag)
        if (normalizedGroupTag.isBlank()) return ""
        return synchronized(selectedByGroupLock) {
            selectedByGroupCache[normalizedGroupTag].orEmpty()
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it without locking and later
     * changes do not show up in it.
     */
    fun selectedByGroupSnapshot(): Map<String, String> {
        return synchronized(selectedByGroupLock) {
            LinkedHashMap(selectedByGroupCache)
        }
    }

    fun serviceClass(): Class<*> =
        when (Settings.serviceMode) {
            "vpn" -> VPNService::class.java
            else -> ProxyService::class.java
        }

    // Consumes the one-shot flag set by preserveSelectedByGroupCacheForNextStop.
    fun shouldClearSelectedByGroupCacheOnStop(): Boolean {
        // When no preservation was requested, the default is to clear.
        if (!preserveSelectedByGroupCacheOnce) {
            return true
        }
        preserveSelectedByGroupCacheOnce = false
        return false
    }

    /**
     * Lives only in process memory, so the first rebuildServiceMode after a restart always reports
     * a change.
     */
    private var currentServiceMode: String? = null
}
