package zone.trust.vpn2

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.delay
import zone.trust.vpn2.bg.BoxService
import zone.trust.vpn2.constant.Status

class ReloadServiceAction(private val call: MethodCall, private val result: MethodChannel.Result) {
    suspend fun run() {
        // Failures are answered as errors.
        runCatching {
            // A missing configContent becomes an empty string and a missing saveConfig becomes
            // false. A non-map argument throws, and that failure is answered as an error.
            val map = call.arguments as Map<*, *>
            Settings.activeConfigContent = map["configContent"] as String? ?: ""
            Settings.saveConfig = map["saveConfig"] as Boolean? ?: false
            // The always-on copies only take non-blank values, so a blank update keeps the
            // previous always-on config.
            if (Settings.activeConfigContent.isNotBlank()) {
                Settings.alwaysOnConfigContent = Settings.activeConfigContent
            }
            if (Settings.configOptions.isNotBlank()) {
                Settings.alwaysOnConfigOptions = Settings.configOptions
            }
            val activity = MainActivity.instance
            val status = activity.serviceStatus.value
            // When the service is not started, only the settings change and success is reported.
            if (activity.serviceStatus.value != Status.Started) {
                result.success(true)
                return
            }
            val rebuilt = Settings.rebuildServiceMode()
            // Without a mode rebuild, the running service reloads in place. A reload failure is
            // rethrown here and then answered by the outer block.
            if (!rebuilt) {
                runCatching {
                    Libbox.newStandaloneCommandClient().serviceReload()
                    result.success(true)
                }.onFailure { throw IllegalStateException(it.toString()) }
                return
            }
            activity.reconnect()
            BoxService.stop()
            delay(1000L)
            activity.startService()
            result.success(true)
        }.onFailure { result.error(it.javaClass.name, it.message, null) }
    }
}
