/*
 * Streams the core's outbound groups to Flutter as JSON over an event channel, and fills in a
 * selected member for any group the core reports without one. Listening on the channel connects a
 * group-only command client, whose updateGroups callback parses each group and resolves its
 * selection from the core, remembered selections, warmup settings, cached group JSON or the
 * fastest tested member of an "auto-" group. Resolved selections are saved to Settings, then
 * pushed on the UI thread. If a monitored "auto-" group is still unselected, the client reconnects
 * after a short delay, up to a capped number of times, and the retry state resets whenever
 * listening starts or stops or no refresh is needed.
 */
package zone.trust.vpn2

import com.google.gson.Gson
import com.google.gson.JsonParser
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.nekohasekai.libbox.OutboundGroup
import io.nekohasekai.mobile.Mobile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import zone.trust.vpn2.utils.CommandClient
import zone.trust.vpn2.utils.ParsedOutboundGroup
import zone.trust.vpn2.utils.ParsedOutboundGroupItem

/**
 * The scope runs the delayed reconnect jobs and the disconnect on detach; the object passes itself
 * to the client as its handler.
 */
class ActiveGroupsChannel(private val scope: CoroutineScope) : FlutterPlugin, CommandClient.Handler {
    companion object {
        const val TAG = "A/ActiveGroupsChannel"

        const val CHANNEL = "zone.trust.vpn2/active-groups"

        val gson = Gson()

        /**
         * Set on attach and cleared on detach only while it still points at this object, so an
         * older channel's detach cannot clear a newer one.
         */
        @Volatile
        var instance: ActiveGroupsChannel? = null

        /**
         * With 8 retries, one unselected episode waits at most 8 × 350 ms = 2.8 s in delays, plus
         * reconnect time.
         */
        private const val AUTO_SELECTION_REFRESH_DELAY_MS = 350L

        private const val MAX_AUTO_SELECTION_REFRESH_RETRIES = 8

        /**
         * Does nothing while no Flutter listener is attached, because event is then null.
         */
        private fun pushGroups(channel: ActiveGroupsChannel, groups: List<ParsedOutboundGroup>) {
            channel.event?.success(gson.toJson(groups))
        }

        /**
         * Keys are trimmed and lowercased and blank values skipped; a later merge overwrites an
         * earlier one for the same key.
         */
        private fun mergeSelected(
            target: LinkedHashMap<String, String>,
            channel: ActiveGroupsChannel,
            selected: Map<String, String>
        ) {
            selected.forEach { (tag, current) ->
                if (current.isNotBlank()) {
                    target[channel.normalizedTag(tag)] = current
                }
            }
        }

        /**
         * Only tags that start with "auto-" after normalizing are kept, so " Auto-EU " becomes
         * "auto-eu"; a null or blank tag adds nothing.
         */
        private fun addMonitoredTag(
            channel: ActiveGroupsChannel,
            target: LinkedHashSet<String>,
            tag: String?
        ) {
            val normalized = channel.normalizedTag(tag.orEmpty())
            if (normalized.startsWith("auto-")) target.add(normalized)
        }

        /**
         * An item counts only with a non-blank tag, a url test status of 2 and a positive delay.
         */
        private fun isUsableAutoCandidate(item: ParsedOutboundGroupItem): Boolean {
            return item.tag.isNotBlank() &&
                item.urlTestStatus == 2 &&
                item.urlTestDelay > 0
        }
    }

    /**
     * Group-only connection; the groups it receives arrive in updateGroups.
     */
    private val client = CommandClient(scope, CommandClient.ConnectionType.GroupOnly, this)

    private var channel: EventChannel? = null
    private var event: EventChannel.EventSink? = null
    private var autoSelectionRefreshJob: Job? = null
    /**
     * Counts delayed reconnects that actually ran since the last reset, and is compared against
     * MAX_AUTO_SELECTION_REFRESH_RETRIES.
     */
    private var autoSelectionRefreshRetries = 0
    private var autoSelectionRetryExhausted = false

    /**
     * Cancelling first means a pending reconnect never fires after the state changes; resetRetries
     * also restarts the count.
     */
    private fun cancelAutoSelectionRefreshRetry(resetRetries: Boolean) {
        autoSelectionRefreshJob?.cancel()
        autoSelectionRefreshJob = null
        if (resetRetries) {
            autoSelectionRefreshRetries = 0
            autoSelectionRetryExhausted = false
        }
    }

    private fun findSelectedFallback(
        selectedByGroup: Map<String, String>,
        groupTag: String
    ): String {
        // A blank tag returns "" without a lookup; other tags use the normalized key that
        // mergeSelected stored.
        if (groupTag.isBlank()) return ""
        return selectedByGroup[normalizedTag(groupTag)].orEmpty()
    }

    private fun loadFallbackSelectedByGroup(): Map<String, String> {
        val selectedByGroup = linkedMapOf<String, String>()
        // The GroupsChannel snapshot is merged second, so it overrides Settings for the same
        // group; the warmup and cache sources below only fill empty slots.
        mergeSelected(selectedByGroup, this, Settings.selectedByGroupSnapshot())
        GroupsChannel.instance?.selectedByGroupSnapshot()?.let {
            mergeSelected(selectedByGroup, this, it)
        }

        val warmupGroup = Settings.warmupGroupTag
        val warmupSelected = Settings.warmupSelectedServer
        val normalizedWarmupGroup = normalizedTag(warmupGroup)
        if (normalizedWarmupGroup.isNotBlank() && warmupSelected.isNotBlank()) {
            if (selectedByGroup[normalizedWarmupGroup].isNullOrBlank()) {
                selectedByGroup[normalizedWarmupGroup] = warmupSelected
            }
        }

        val cachedJson = runCatching { Mobile.getCachedGroupsJSON() }.getOrNull()
        // Skips the literal "null" and "[]" payloads; any parse error is swallowed, and entries
        // added before it are kept.
        if (!cachedJson.isNullOrBlank() && cachedJson != "null" && cachedJson != "[]") {
            runCatching {
                JsonParser.parseString(cachedJson).asJsonArray.asList().forEach { item ->
                    val obj = item.asJsonObject
                    // Entries without a tag are skipped.
                    val tag = obj.get("tag")?.asString ?: return@forEach
                    val selected = obj.get("selected")?.asString.orEmpty()
                    val normalized = normalizedTag(tag)
                    if (selected.isBlank()) return@forEach
                    if (selectedByGroup[normalized].isNullOrBlank()) {
                        selectedByGroup[normalized] = selected
                    }
                }
            }
        }

        return selectedByGroup
    }

    private fun monitoredAutoGroupTags(): Set<String> {
        val tags = linkedSetOf<String>()
        addMonitoredTag(this, tags, Settings.defaultProxy)
        addMonitoredTag(this, tags, Settings.warmupGroupTag)
        addMonitoredTag(this, tags, Settings.lastWarmupGroupTag)

        // Invalid or blank config JSON yields "", which addMonitoredTag ignores.
        val configOptionsDefault = runCatching {
            if (Settings.configOptions.isBlank()) ""
            else JsonParser.parseString(Settings.configOptions).asJsonObject.get("default-proxy")?.asString.orEmpty()
        }.getOrDefault("")
        addMonitoredTag(this, tags, configOptionsDefault)
        return tags
    }

    private fun normalizedTag(tag: String): String = tag.trim().lowercase()

    /**
     * Stored under the raw tag, not the normalized one; nothing is written when every selection is
     * blank.
     */
    private fun rememberSelectedByGroup(groups: List<ParsedOutboundGroup>) {
        val selectedByGroup = linkedMapOf<String, String>()
        groups.forEach { group ->
            if (group.selected.isNotBlank()) selectedByGroup[group.tag] = group.selected
        }
        if (selectedByGroup.isNotEmpty()) Settings.rememberSelectedByGroup(selectedByGroup)
    }

    private fun resolveBestAutoCandidate(group: ParsedOutboundGroup): String {
        if (!normalizedTag(group.tag).startsWith("auto-")) return ""
        // Picks the usable member with the lowest delay, so members at 120 ms and 80 ms give the
        // 80 ms one; a tie keeps the earlier member.
        return group.items
            .filter { isUsableAutoCandidate(it) }
            .minByOrNull { it.urlTestDelay }
            ?.tag
            .orEmpty()
    }

    private fun scheduleAutoSelectionRefreshIfNeeded(groups: List<ParsedOutboundGroup>) {
        val monitoredTags = monitoredAutoGroupTags()
        if (monitoredTags.isEmpty()) {
            cancelAutoSelectionRefreshRetry(true)
            return
        }

        // Runs on already resolved groups, so a refresh is needed only when every fallback left a
        // monitored group blank.
        val needsRefresh = groups.any { group ->
            normalizedTag(group.tag) in monitoredTags && group.selected.isBlank()
        }
        if (!needsRefresh) {
            cancelAutoSelectionRefreshRetry(true)
            return
        }

        // Only one job at a time, and none without a listener; the reconnect leads to a new
        // updateGroups, which calls this again until selections appear or the cap is hit.
        if (event == null || autoSelectionRefreshJob?.isActive == true) return
        if (autoSelectionRefreshRetries >= MAX_AUTO_SELECTION_REFRESH_RETRIES) {
            autoSelectionRetryExhausted = true
            return
        }

        autoSelectionRetryExhausted = false
        val nextAttempt = autoSelectionRefreshRetries + 1
        autoSelectionRefreshJob = scope.launch {
            delay(AUTO_SELECTION_REFRESH_DELAY_MS)
            if (event == null) return@launch
            // The count rises only when the delayed job runs with a listener still present.
            autoSelectionRefreshRetries = nextAttempt
            client.disconnect()
            client.connect()
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        instance = this

        channel = EventChannel(binding.binaryMessenger, CHANNEL)
        channel!!.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                // A new listener starts with a fresh retry budget.
                cancelAutoSelectionRefreshRetry(true)
                event = events
                client.connect()
            }

            override fun onCancel(arguments: Any?) {
                // The sink is cleared before cancelling so any job still running sees null and
                // skips its reconnect.
                event = null
                cancelAutoSelectionRefreshRetry(true)
                client.disconnect()
            }
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        if (instance === this) {
            instance = null
        }
        event = null
        cancelAutoSelectionRefreshRetry(true)
        channel?.setStreamHandler(null)
        // The disconnect runs on the IO dispatcher, off the caller's thread.
        scope.launch(Dispatchers.IO) {
            client.disconnect()
        }
    }

    /**
     * Forces a fresh group list by reconnecting; it is ignored without a listener and leaves the
     * retry count as it is.
     */
    fun refresh() {
        if (event == null) return
        client.disconnect()
        client.connect()
    }

    override fun updateGroups(groups: List<OutboundGroup>) {
        val fallbackSelectedByGroup = loadFallbackSelectedByGroup()
        val all = groups.map { rawGroup ->
            val group = ParsedOutboundGroup.fromOutbound(rawGroup)
            val fallbackSelected = findSelectedFallback(fallbackSelectedByGroup, group.tag)
            val bestAutoCandidate = resolveBestAutoCandidate(group)
            val isAutoGroup = normalizedTag(group.tag).startsWith("auto-")
            // Precedence is core selection, then fallback map, then fastest usable member, then
            // the only member of a one-item auto group; e.g. an "auto-eu" group with no selection,
            // no fallback and one untested member "x" resolves to "x".
            val resolvedSelected = when {
                group.selected.isNotBlank() -> group.selected
                fallbackSelected.isNotBlank() -> fallbackSelected
                bestAutoCandidate.isNotBlank() -> bestAutoCandidate
                isAutoGroup && group.items.size == 1 -> group.items.first().tag
                else -> ""
            }
            if (resolvedSelected != group.selected) group.copy(selected = resolvedSelected) else group
        }.sortedBy { if (it.tag == "select") 0 else 1 }

        // Saving first makes these resolutions part of the Settings snapshot read by the next
        // fallback load.
        rememberSelectedByGroup(all)
        scheduleAutoSelectionRefreshIfNeeded(all)

        // The event sink is called on the UI thread.
        MainActivity.instance.runOnUiThread {
            pushGroups(this, all)
        }
    }
}
