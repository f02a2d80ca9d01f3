package zone.trust.vpn2

import android.content.Context
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import androidx.core.content.edit
import app.core.ItemFilter
import app.core.ShortcutItem
import app.core.ShortcutPublisher
import zone.trust.vpn2.bg.ProxyService
import zone.trust.vpn2.bg.VPNService
import zone.trust.vpn2.constant.Status

/**
 * Adjusts the launcher shortcut items to the selected server and the connection
 * state, and republishes them when the service starts or stops.
 */
object ShortcutActions : ItemFilter {
    // ── Shortcut IDs ──────────────────────────────────────────────────────────
    /** ID of the shortcut that connects. */
    const val ID_CONNECT = "connect"

    /** ID of the shortcut that disconnects. */
    const val ID_DISCONNECT = "disconnect"
    private const val PREFIX_CURRENT = "connect:"

    // ── Extra keys ────────────────────────────────────────────────────────────
    /** Extra key for the server tag in shortcut extras. */
    const val DATA_TAG = "tag"

    /** Extra key for the server title in shortcut extras. */
    const val DATA_TITLE = "title"
    private const val DATA_CONNECT = "connect"
    private const val DATA_DISCONNECT = "disconnect"
    private const val DATA_LABEL = "label"
    private const val DATA_LABEL_OFF = "off"

    // ── SharedPreferences ─────────────────────────────────────────────────────
    private const val PREFS = "app_shortcuts"
    private const val KEY_SELECTED = "selected"

    /** Serializes writes to the shortcut preferences. */
    private val lock = Any()

    /** Notification title applied once the service has started. */
    @Volatile
    var pendingNotificationTitle = ""

    // ── ItemFilter ────────────────────────────────────────────────────────────
    /**
     * Turns the connect/disconnect item into one for the selected server, labels it
     * by the connection state and keeps up to two other server items before it.
     */
    override fun filter(context: Context, items: List<ShortcutItem>): List<ShortcutItem> {
        // With no connect/disconnect item, the list is returned untouched.
        var dynamic = items.firstOrNull { isCurrentItem(it.id) } ?: return items
        val servers = items.filter { it.id.startsWith("server:") }
        var tag = getSelectedTag()
        val data = dynamic.extras
        // With no stored selection, the current item's own tag is used.
        if (tag.isEmpty()) tag = data[DATA_TAG].orEmpty()

        val item = servers.firstOrNull { it.extras[DATA_TAG] == tag }
        if (item != null) {
            val itemId = currentId(tag)
            // Server extras win over the current item's extras on a key clash. The id stays
            // unchanged when currentId gives null.
            dynamic = item.copy(id = itemId ?: dynamic.id, extras = data + item.extras)
        }
        val extras = dynamic.extras
        val currentTag = extras[DATA_TAG].orEmpty()

        val label = when {
            // Shows the connect label unless connected on the selected tag. An empty tag is
            // contained in any string, so it counts as a match.
            !isConnected() || !currentTag.contains(tag) -> extras[DATA_LABEL] ?: extras[DATA_CONNECT]
            else -> extras[DATA_LABEL_OFF] ?: extras[DATA_DISCONNECT]
        }
        val fitter = LabelFitter(context)
        val others = servers
            .filterNot { it.extras[DATA_TAG] == tag || it.extras[DATA_TAG] == currentTag }
            .take(2)
            .map { it.copy(label = fitter.serverFirst(it.label)) }

        // The current item always ends up last, with up to two other servers before it in reverse
        // order.
        return others.reversed() + dynamic.copy(label = fitter.serverLast(label))
    }

    // ── Public API ────────────────────────────────────────────────────────────
    /** Whether [id] belongs to the connect/disconnect shortcut. */
    fun isCurrentItem(id: String): Boolean =
        id == ID_CONNECT || id == ID_DISCONNECT || id.startsWith(PREFIX_CURRENT)

    private fun currentId(tag: String): String? {
        if (tag.startsWith("auto-")) {
            // For example, "auto-de" gives "connect:de:AUTO".
            return "$PREFIX_CURRENT${tag.removePrefix("auto-")}:AUTO"
        }
        // For example, "de.fra" gives "connect:de:FRA". "de" has no '.' and gives "connect:de:DE".
        // "de." and ".fra" give null.
        val name = tag.substringBeforeLast('.')
        val short = shortOf(tag)
        if (short == null || name.isEmpty()) return null
        return "$PREFIX_CURRENT$name:$short"
    }

    /** Upper-cased part after the last '.', or null when there is none. */
    private fun shortOf(tag: String): String? =
        tag.trim().substringAfterLast('.').uppercase().takeIf(String::isNotEmpty)

    fun getSelectedTag(): String {
        if (Settings.isUserUnlocked()) {
            // Gives "" until the user is unlocked.
            return prefs().getString(KEY_SELECTED, "") ?: ""
        }
        return ""
    }

    /** True when either VPN or Proxy service is running. */
    fun isConnected(): Boolean {
        VPNService.instance?.currentStatus?.let {
            if (it == Status.Started) return true
        }
        // The proxy counts as connected only outside "vpn" mode and never during warmup.
        if(Settings.serviceMode != "vpn") {
            ProxyService.instance?.currentStatus?.let {
                if(it == Status.Started && !Settings.warmupMode) return true
            }
        }
        return false
    }

    fun onServiceStatusChanged(status: Status) {
        // The title is set before publishing and then cleared, so it is applied only once.
        if (status == Status.Started && pendingNotificationTitle.isNotEmpty()) {
            Settings.notificationTitle = pendingNotificationTitle
            pendingNotificationTitle = ""
        }
        // Other statuses do not republish.
        if(status == Status.Started || status == Status.Stopped)
            publish(Application.application)
    }

    fun publish(context: Context) {
        if (!Settings.isUserUnlocked()) return
        // Any failure from the publisher is dropped, so a status change never throws here.
        runCatching { ShortcutPublisher.push(context) }
    }

    fun setSelectedTag(value: String) {
        if (Settings.isUserUnlocked()) synchronized(lock) {
            prefs().edit { putString(KEY_SELECTED, value) }
        }
    }

    /** Clear selection only if it still matches [tag]. */
    fun clearSelected(tag: String?) {
        if (!Settings.isUserUnlocked()) return
        synchronized(lock) {
            // A null tag always clears. The check and the removal share the lock, so a selection
            // written in between is not removed.
            if (tag == null || prefs().getString(KEY_SELECTED, "") == tag) {
                prefs().edit { remove(KEY_SELECTED) }
            }
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────────
    private fun prefs() = Application.application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    class LabelFitter(context: Context) {
        private val paint = TextPaint().apply {
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, context.resources.displayMetrics)
        }
        // Labels are fitted to 140dp at 14sp text.
        private val maxWidth = 140 * context.resources.displayMetrics.density

        private fun fit(
            label: String?,
            short: (head: String, tail: String) -> String,
        ): String? {
            var result = label
            if (result != null && paint.measureText(result) > maxWidth) {
                val sep = result.indexOf(", ")
                // Without ", ", the whole label is cut at the end.
                if (sep < 0) return ellipsize(result, maxWidth)
                val head = result.substring(0, sep)
                // The tail keeps its leading ", ".
                val tail = result.substring(sep)
                result = short(head, tail)
            }
            return result
        }

        private fun ellipsize(text: String, width: Float) =
            TextUtils.ellipsize(text, paint, width.coerceAtLeast(0f), TextUtils.TruncateAt.END).toString()

        /** Fits [label], shortening the part from the first ", " on. */
        fun serverFirst(label: String?) = fit(label) { head, tail ->
            head + ellipsize(tail, maxWidth - paint.measureText(head))
        }

        /** Fits [label], shortening the part before the first ", ". */
        fun serverLast(label: String?) = fit(label) { head, tail ->
            ellipsize(head, maxWidth - paint.measureText(tail)) + tail
        }
    }
}
