/*
 * Handles a Flutter URL-test request for a group tag. In warmup mode it registers the group and
 * replies at once if the running service's command server is ready within 250 ms. Otherwise it
 * makes sure a command server exists, failing with command_server_not_ready if not, and sends the
 * test with retries only outside warmup mode.
 */
package zone.trust.vpn2

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import zone.trust.vpn2.constant.Status

class UrlTestCall(
    private val call: MethodCall,
    private val handler: MethodHandler,
    private val result: MethodChannel.Result
) {
    suspend operator fun invoke() {
        try {
            val groupTag = (call.arguments as Map<*, *>)["groupTag"] as String
            if (Settings.warmupMode) {
                Settings.registerWarmupRequest(groupTag)
                val status = handler.currentServiceStatus()
                // A stopped or stopping service skips the wait and falls through to the general
                // path, as does a wait that times out.
                if (status != Status.Stopped && status != Status.Stopping) {
                    if (handler.waitForCommandServerReady(250L)) {
                        result.success(true)
                        return
                    }
                }
            }
            if (!handler.ensureCommandServerForUrlTest(groupTag)) {
                val status = handler.currentServiceStatus()
                val warmup = Settings.warmupMode
                result.error(
                    "command_server_not_ready",
                    "command server not ready (status=$status, warmup=$warmup)",
                    null
                )
                return
            }
            if (Settings.warmupMode) {
                result.success(true)
                return
            }
            handler.sendUrlTestWithRetry(groupTag)
            result.success(true)
        } catch (e: Throwable) {
            result.error(e.javaClass.name, e.message, null)
        }
    }
}
