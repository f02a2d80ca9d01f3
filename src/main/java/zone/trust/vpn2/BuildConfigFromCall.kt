/*
 * Builds a config from the call's path argument and the stored Settings.configOptions through
 * BoxService.buildConfig, returning it or reporting an error.
 */
package zone.trust.vpn2

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import zone.trust.vpn2.bg.BoxService

suspend fun buildConfigFromCall(
    result: MethodChannel.Result,
    call: MethodCall
) {
    result.runCatching {
        val path = (call.arguments as Map<*, *>)["path"] as String
        val configOptions = Settings.configOptions
        // A blank path or blank options fails here as an error before buildConfig runs.
        if (configOptions.isBlank() || path.isBlank()) {
            throw IllegalStateException("blank properties")
        }
        success(BoxService.buildConfig(path, configOptions))
    }.onFailure { result.error(it.javaClass.name, it.message, null) }
}
