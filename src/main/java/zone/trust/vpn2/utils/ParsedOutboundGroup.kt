package zone.trust.vpn2.utils

import app.core.Dl
import io.nekohasekai.libbox.OutboundGroup

data class ParsedOutboundGroup(
    @field:Dl("tag") val tag: String,
    @field:Dl("type") val type: String,
    @field:Dl("selected") val selected: String,
    @field:Dl("items") val items: List<ParsedOutboundGroupItem>,
) {
    companion object {

        fun fromOutbound(group: OutboundGroup): ParsedOutboundGroup {
            val iterator = group.items
            val items = mutableListOf<ParsedOutboundGroupItem>()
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
