/*
 * Holds one group member's tag, type, URL-test delay and status under hyphenated JSON names; the
 * secondary constructor copies each value from a libbox OutboundGroupItem.
 */
package zone.trust.vpn2.utils

import com.google.gson.annotations.SerializedName
import io.nekohasekai.libbox.OutboundGroupItem

data class ParsedOutboundGroupItem(
    @field:SerializedName("tag") val tag: String,
    @field:SerializedName("type") val type: String,
    @field:SerializedName("url-test-delay") val urlTestDelay: Int,
    @field:SerializedName("url-test-status") val urlTestStatus: Int,
) {
    constructor(item: OutboundGroupItem) : this(
        item.tag,
        item.type,
        item.urlTestDelay,
        item.urlTestStatus
    )
}
