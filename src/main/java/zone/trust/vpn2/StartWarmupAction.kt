/*
 * Starts warmup from Flutter: stores the given config as active with saving turned off, builds
 * warmup options from the stored options and group tag, registers a warmup request, and launches
 * the service through MainActivity.
 */
package zone.trust.vpn2

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class StartWarmupAction(
    private val result: MethodChannel.Result,
    private val call: MethodCall,
    private val handler: MethodHandler
) {
    suspend operator fun invoke() {
        try {
            val args = call.arguments as Map<*, *>
            // Missing or null arguments become empty strings; a non-string value throws and is
            // reported as an error.
            val configContent = args["configContent"] as String? ?: ""
            val groupTag = args["groupTag"] as String? ?: ""
            Settings.activeConfigContent = configContent
            Settings.saveConfig = false
            val warmupOptions = handler.buildWarmupOptions(
                Settings.configOptions,
                groupTag
            )
            // A null or blank default proxy tag falls back to the caller's groupTag.
            val warmupGroupTag =
                handler.extractDefaultProxyTag(warmupOptions)?.takeIf { it.isNotBlank() } ?: groupTag
            Settings.registerWarmupRequest(warmupGroupTag)
            MainActivity.instance.startWarmupService(
                configContent = configContent,
                optionsJson = warmupOptions
            )
            result.success(true)
        } catch (e: Throwable) {
            result.error(e.javaClass.name, e.message, null)
        }
    }
}
