package zone.trust.vpn2

import io.flutter.plugin.common.MethodChannel
import zone.trust.vpn2.bg.BoxService
import zone.trust.vpn2.constant.Status

/** Stops the running service, or an orphaned warm-up proxy when none is running; failures are answered as errors. */
class StopServiceAction(private val result: MethodChannel.Result) {
    suspend fun run() {
        runCatching {
            if (MainActivity.instance.serviceStatus.value == Status.Started) {
                BoxService.stop()
                result.success(true)
                return@runCatching
            }
            // With no started service, an orphaned warm-up proxy is stopped instead, and success
            // is still reported.
            BoxService.stopOrphanWarmupProxy("stop")
            result.success(true)
        }.onFailure { result.error(it.javaClass.name, it.message, null) }
    }
}
