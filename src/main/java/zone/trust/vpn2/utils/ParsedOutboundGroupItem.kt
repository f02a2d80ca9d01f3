package zone.trust.vpn2.utils

import app.core.Dl
import io.nekohasekai.libbox.OutboundGroupItem

data class ParsedOutboundGroupItem(
    @field:Dl("tag") val tag: String,
    @field:Dl("type") val type: String,
    @field:Dl("url-test-delay") val urlTestDelay: Int,
    @field:Dl("url-test-status") val urlTestStatus: Int,
) {
    constructor(item: OutboundGroupItem) : this(
        item.tag,
        item.type,
        item.urlTestDelay,
        item.urlTestStatus
    )
}
