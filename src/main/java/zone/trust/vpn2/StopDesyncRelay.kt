/*
 * Stops the desync relay through Mobile.stopDesyncRelay and answers true, or reports the thrown
 * exception as an error.
 */
package zone.trust.vpn2

import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.mobile.Mobile

suspend fun MethodHandler.stopDesyncRelay(result: MethodChannel.Result) {
    result.runCatching {
        Mobile.stopDesyncRelay()
        success(true)
    }.onFailure { result.error(it.javaClass.name, it.message, null) }
}
