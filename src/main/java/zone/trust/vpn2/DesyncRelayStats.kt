package zone.trust.vpn2

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.mobile.Mobile

suspend fun MethodHandler.desyncRelayStats(
    result: MethodChannel.Result,
    call: MethodCall
) {
    result.runCatching {
        // Arguments must be a single String; any other type throws and is answered
        // as an error.
        success(Mobile.desyncRelayStats(call.arguments as String))
    }.onFailure { result.error(it.javaClass.name, it.message, null) }
}
