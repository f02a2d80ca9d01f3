/*
 * Passes the call's content string and debug flag to Mobile.parseContent and returns its value; a
 * missing or wrongly typed argument throws and is answered as an error.
 */
package zone.trust.vpn2

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.mobile.Mobile

suspend fun parseContent(
    result: MethodChannel.Result,
    call: MethodCall
) {
    result.runCatching {
        val args = call.arguments as Map<*, *>
        val content = args["content"] as String
        val debug = args["debug"] as Boolean
        success(Mobile.parseContent(content, debug))
    }.onFailure { result.error(it.javaClass.name, it.message, null) }
}
