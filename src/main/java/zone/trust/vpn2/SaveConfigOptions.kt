/*
 * Stores the call's options string in Settings and mirrors it into the always-on options when
 * isVpnCapableOptions accepts it. In warmup mode it also registers a warmup request for the
 * options' non-blank default proxy tag.
 */
package zone.trust.vpn2

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

suspend fun MethodHandler.saveConfigOptions(
    result: MethodChannel.Result,
    call: MethodCall
) {
    result.runCatching {
        val options = call.arguments as String
        Settings.configOptions = options
        if (isVpnCapableOptions(options)) {
            Settings.alwaysOnConfigOptions = options
        }
        if (Settings.warmupMode) {
            val defaultProxy = extractDefaultProxyTag(options)
            if (!defaultProxy.isNullOrBlank()) {
                Settings.registerWarmupRequest(defaultProxy)
            }
        }
        success(true)
    }.onFailure { result.error(it.javaClass.name, it.message, null) }
}
