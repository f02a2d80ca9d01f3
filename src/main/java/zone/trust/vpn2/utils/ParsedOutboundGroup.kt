/*
 * Copies a libbox OutboundGroup, whose items arrive as an iterator, into a plain data class that
 * Gson can serialize, using the JSON names in the annotations and a list of
 * ParsedOutboundGroupItem values.
 */
package zone.trust.vpn2.utils

import com.google.gson.annotations.SerializedName
import io.nekohasekai.libbox.OutboundGroup

data class ParsedOutboundGroup(
    @field:SerializedName("tag") val tag: String,
    @field:SerializedName("type") val type: String,
    @field:SerializedName("selected") val selected: String,
    @field:SerializedName("items") val items: List<ParsedOutboundGroupItem>,
) {
    companion object {

        fun fromOutbound(group: OutboundGroup): ParsedOutboundGroup {
            val iterator = group.items
            val items = mutableListOf<ParsedOutboundGroupItem>()
            // Drains the iterator in order, so the list keeps the group's item order.
            while (iterator.hasNext()) {
                val item = iterator.next()
                items.add(ParsedOutboundGroupItem(item))
            }
            return ParsedOutboundGroup(
                tag = group.tag,
                type = group.type,
                selected = group.selected,
                items = items
            )
        }
    }
}
