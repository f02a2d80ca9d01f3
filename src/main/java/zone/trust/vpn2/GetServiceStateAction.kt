/*
 * Answers a Flutter query with a map holding the service status name, the warmup flag, whether
 * service mode is "vpn", and whether a tunnel exists; errors return the exception class and
 * message.
 */
package zone.trust.vpn2

import io.flutter.plugin.common.MethodChannel
import zone.trust.vpn2.bg.VPNService
import zone.trust.vpn2.constant.Status

class GetServiceStateAction(private val result: MethodChannel.Result, private val handler: MethodHandler) {
    suspend operator fun invoke() {
        try {
            val vpnMode = Settings.serviceMode == "vpn"
            val instance = VPNService.instance
            // In vpn mode a missing VPNService instance counts as Stopped; otherwise the handler
            // reports the status.
            val status =
                if (vpnMode) instance?.currentStatus
                    ?: Status.Stopped else handler.currentServiceStatus()
            val hasTunnel = instance?.hasTunnel == true
            result.success(
                mapOf(
                    "status" to status.name,
                    "warmupMode" to Settings.warmupMode,
                    "vpnMode" to vpnMode,
                    "tunnel" to hasTunnel
                )
            )
        } catch (e: Throwable) {
            result.error(e.javaClass.name, e.message, null)
        }
    }
}
