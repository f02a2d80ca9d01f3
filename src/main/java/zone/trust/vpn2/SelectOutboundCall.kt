/*
 * Handles a Flutter call that switches a group's selected outbound through the libbox command
 * client, then records the choice in Settings, answering true or the thrown error.
 */
package zone.trust.vpn2

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SelectOutboundCall(
    private val call: MethodCall,
    private val handler: MethodHandler,
    private val result: MethodChannel.Result,
) {
    suspend fun run() {
        try {
            val map = call.arguments as Map<*, *>
            // A missing or non-string tag throws a cast exception, which the catch answers as an
            // error.
            val outboundTag = map["outboundTag"] as String
            handler.waitForCommandServerReady(8000L)
            withContext(Dispatchers.IO) {
                Libbox.newStandaloneCommandClient().selectOutbound(map["groupTag"] as String, outboundTag)
                Settings.injectDefaultProxy(outboundTag)
            }
            result.success(true)
        } catch (e: Throwable) {
            result.error(e.javaClass.name, e.message, null)
        }
    }
}
