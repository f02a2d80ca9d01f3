/*
 * Streams outbound proxy groups from the core's command client to Flutter over an event channel as
 * JSON. A Dart subscription connects the client. Each updateGroups callback then parses the groups
 * and fills any missing selection from cached core JSON, stored settings or the fastest tested
 * item of an "auto-" group. It stores the results and pushes them on the UI thread. The last
 * parsed list is kept, so clearTestingBadges and selectedByGroupSnapshot answer without another
 * round trip.
 */
package zone.trust.vpn2

import android.annotation.SuppressLint
import com.google.gson.Gson
import com.google.gson.JsonParser
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.nekohasekai.libbox.OutboundGroup
import io.nekohasekai.mobile.Mobile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import zone.trust.vpn2.utils.CommandClient
import zone.trust.vpn2.utils.ParsedOutboundGroup
import zone.trust.vpn2.utils.ParsedOutboundGroupItem

class GroupsChannel(private val scope: CoroutineScope) : FlutterPlugin, CommandClient.Handler {

    private var channel: EventChannel? = null
    private var event: EventChannel.EventSink? = null

    private val client = CommandClient(scope, CommandClient.ConnectionType.Groups, this)

    private var lastParsedGroups: List<ParsedOutboundGroup> = emptyList()

    /**
     * Looks up by normalized tag, so the map must be keyed through normalizeTag; a missing key
     * yields an empty string, not null.
     */
    private fun findSelectedFallback(selectedByGroup: Map<String, String>, groupTag: String): String {
        return selectedByGroup[normalizeTag(groupTag)].orEmpty()
    }

    private fun loadCachedSelectedByGroup(): Map<String, String> {
        val cached = runCatching { Mobile.getCachedGroupsJSON() }.getOrNull()
        // A blank string, JSON null or an empty array means the core has nothing cached, so the
        // stored snapshot is used alone.
        if (cached.isNullOrBlank() || cached == "null" || cached == "[]") {
            return Settings.selectedByGroupSnapshot()
        }
        // Selections from the cached core groups override the stored snapshot
        return runCatching {
            val map = linkedMapOf<String, String>()
            map.putAll(Settings.selectedByGroupSnapshot())

            // Any parse failure, such as a non-array root or a non-string field, falls through to
            // getOrElse and discards the partly filled map.
            val root = JsonParser.parseString(cached).asJsonArray
            for (itemRaw in root.asList()) {
                val item = itemRaw.asJsonObject
                // Entries without a tag are skipped, and blank selections never overwrite a stored
                // one.
                val tag = item.get("tag")?.asString ?: continue
                val selected = item.get("selected")?.asString.orEmpty()
                if (selected.isNotBlank()) {
                    map[normalizeTag(tag)] = selected
                }
            }
            map
        }.getOrElse { Settings.selectedByGroupSnapshot() }
    }

    private fun normalizeTag(tag: String): String {
        return tag.trim().lowercase()
    }

    /**
     * Keys keep the original tag case here, unlike the normalized keys built elsewhere; nothing is
     * stored when no group has a selection.
     */
    private fun rememberSelectedByGroup(groups: List<ParsedOutboundGroup>) {
        val map = linkedMapOf<String, String>()
        for (group in groups) {
            if (group.selected.isNotBlank()) {
                map[group.tag] = group.selected
            }
        }
        if (map.isNotEmpty()) {
            Settings.rememberSelectedByGroup(map)
        }
    }

    /**
     * Returns the lowest-delay item among those with test status 2 and a positive delay. For
     * example, delays 120 and 80 plus a status-1 item at 30 give the 80 item. On ties, the first
     * item wins.
     */
    private fun resolveBestAutoCandidate(items: List<ParsedOutboundGroupItem>, isAutoGroup: Boolean): String {
        if (!isAutoGroup) {
            return ""
        }
        return items
            .asSequence()
            .filter { it.tag.isNotBlank() && it.isValidAutoCandidate() }
            .minByOrNull { it.urlTestDelay }
            ?.tag
            .orEmpty()
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        instance = this
        channel = EventChannel(binding.binaryMessenger, CHANNEL)
        // The core connection follows the Dart subscription, so the client is connected only
        // between onListen and onCancel.
        channel!!.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onCancel(arguments: Any?) {
                event = null
                client.disconnect()
            }

            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                event = events
                client.connect()
            }
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        if (instance === this) {
            instance = null
        }
        event = null
        channel?.setStreamHandler(null)
        // The client disconnect is launched on the shared scope's IO dispatcher instead of running
        // inline.
        scope.launch(Dispatchers.IO) {
            client.disconnect()
        }
    }

    /**
     * Works only on the last parsed list and does nothing without a Dart listener;
     * lastParsedGroups itself keeps the old statuses.
     */
    fun clearTestingBadges() {
        val sink = event ?: return
        // Items still in test status 1 are switched to status 4
        val updated = lastParsedGroups.map { group ->
            group.copy(items = group.items.map { item ->
                if (item.urlTestStatus == 1) {
                    item.copy(urlTestStatus = 4)
                } else {
                    item
                }
            })
        }
        sink.success(gson.toJson(updated))
    }

    /**
     * Acts only while a listener is attached, cycling the client by disconnecting and then
     * connecting.
     */
    fun refresh() {
        if (event == null) return
        client.disconnect()
        client.connect()
    }

    /**
     * Keys are normalized tags, matching findSelectedFallback, and only non-blank selections are
     * included; the map stays empty until the first update.
     */
    fun selectedByGroupSnapshot(): Map<String, String> {
        val groups = lastParsedGroups
        if (groups.isEmpty()) return emptyMap()
        val map = linkedMapOf<String, String>()
        for (group in groups) {
            if (group.selected.isNotBlank()) {
                map[normalizeTag(group.tag)] = group.selected
            }
        }
        return map
    }

    override fun updateGroups(groups: MutableList<OutboundGroup>) {
        val selectedByGroup = loadCachedSelectedByGroup()
        val parsed = ArrayList<ParsedOutboundGroup>(groups.size)
        for (group in groups) {
            val parsedItems = arrayListOf<ParsedOutboundGroupItem>()
            val items = group.items
            // group.items is an iterator, consumed once here.
            while (items.hasNext()) {
                parsedItems.add(ParsedOutboundGroupItem(items.next()))
            }
            val fallbackSelected = findSelectedFallback(selectedByGroup, group.tag)
            val isAutoGroup = normalizeTag(group.tag).startsWith("auto-")
            val bestAutoCandidate = resolveBestAutoCandidate(parsedItems, isAutoGroup)
            // The core's own selection wins, then a cached or stored one, then the fastest tested
            // auto item, then the only item of an auto group. For example, "Auto-EU" with a blank
            // selection, no cached entry and one untested item "de1" resolves to "de1".
            val resolvedSelected = when {
                group.selected.isNotBlank() -> group.selected
                fallbackSelected.isNotBlank() -> fallbackSelected
                bestAutoCandidate.isNotBlank() -> bestAutoCandidate
                isAutoGroup && parsedItems.size == 1 -> parsedItems.first().tag
                else -> ""
            }
            parsed.add(
                ParsedOutboundGroup(group.tag, group.type, resolvedSelected, parsedItems)
            )
        }
        rememberSelectedByGroup(parsed)

        val warmupGroupTag = Settings.warmupGroupTag
        // In warmup mode, the configured group's selection is copied into Settings, matched by
        // exact tag rather than normalized tag.
        if (Settings.warmupMode && warmupGroupTag.isNotBlank()) {
            val warmupSelected = parsed.firstOrNull { it.tag == warmupGroupTag && it.selected.isNotBlank() }?.selected.orEmpty()
            if (warmupSelected.isNotBlank()) {
                Settings.warmupSelectedServer = warmupSelected
            }
        }

        lastParsedGroups = parsed

        // pushGroups reads event again on the UI thread, so a cancel that lands before the post
        // runs drops this update.
        MainActivity.instance.runOnUiThread {
            pushGroups(this, parsed)
        }
    }

    companion object {
        const val TAG = "A/GroupsChannel"
        const val CHANNEL = "zone.trust.vpn2/groups"
        val gson = Gson()

        @SuppressLint("StaticFieldLeak")
        @Volatile
        var instance: GroupsChannel? = null

        /**
         * Treats status 2 with a positive delay as a usable test result; the tag check repeats the
         * caller's filter.
         */
        private fun ParsedOutboundGroupItem.isValidAutoCandidate(): Boolean {
            return tag.isNotBlank() && urlTestStatus == 2 && urlTestDelay > 0
        }

        private fun pushGroups(channel: GroupsChannel, groups: List<ParsedOutboundGroup>) {
            val sink = channel.event ?: return
            sink.success(gson.toJson(groups))
        }
    }
}
