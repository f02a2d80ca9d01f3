/*
 * Stores the call's config content and save flag in Settings, copies non-blank content and options
 * into the always-on slots, and clears warmup state. It then picks how to bring the service onto
 * the new config from the current service status: defer, start, rebuild, or reload in place. Each
 * branch answers success(true), and any thrown exception is answered through result.error with the
 * exception's class name and message.
 */
package zone.trust.vpn2

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import zone.trust.vpn2.bg.BoxService
import zone.trust.vpn2.constant.Status

suspend fun MethodHandler.applyConfig(
    result: MethodChannel.Result,
    call: MethodCall
) {
    result.runCatching {
        // A missing or null configContent becomes an empty string, which leaves the always-on
        // content unchanged below.
        val configPath = (call.arguments as Map<*, *>)["configContent"] as String?
        Settings.activeConfigContent = configPath ?: ""
        // saveConfig defaults to false when absent; a non-Boolean value throws a
        // ClassCastException and is answered as an error.
        Settings.saveConfig = (call.arguments as Map<*, *>)["saveConfig"] as Boolean? ?: false
        if (Settings.activeConfigContent.isNotBlank()) {
            Settings.alwaysOnConfigContent = Settings.activeConfigContent
        }
        if (Settings.configOptions.isNotBlank()) {
            Settings.alwaysOnConfigOptions = Settings.configOptions
        }
        Settings.clearWarmupState()

        val mainActivity = MainActivity.instance
        val serviceStatus = mainActivity.serviceStatus.value
        when {
            serviceStatus == Status.Starting || serviceStatus == Status.Stopping -> {
                // Start the core once the service has settled
                Settings.startCoreAfterStartingService = true
                success(true)
            }

            // Reached only when the status is neither Starting nor Stopping, so any status other
            // than Started starts the service instead of reloading it.
            mainActivity.serviceStatus.value != Status.Started -> {
                mainActivity.startService()
                success(true)
            }

            // When Settings reports that the service mode needs a rebuild, the service is stopped
            // and started again after a one-second pause instead of being reloaded.
            Settings.rebuildServiceMode() -> {
                mainActivity.reconnect()
                BoxService.stop()
                delay(1000L)
                mainActivity.startService()
                success(true)
            }

            else -> {
                // Reload failures are rethrown as IllegalStateException, which the outer
                // runCatching answers as an error.
                runCatching {
                    withContext(Dispatchers.IO) {
                        Libbox.newStandaloneCommandClient().serviceReload()
                    }
                    success(true)
                }.onFailure { throw IllegalStateException(it.toString()) }
            }
        }
    }.onFailure { result.error(it.javaClass.name, it.message, null) }
}
