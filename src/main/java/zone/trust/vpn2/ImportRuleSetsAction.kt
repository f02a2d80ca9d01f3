/*
 * Reads workingPath from the call's argument map and passes it to Mobile.importRuleSets, replying
 * true, or an IMPORT_RULE_SETS error carrying the exception message.
 */
package zone.trust.vpn2

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.mobile.Mobile

class ImportRuleSetsAction(private val result: MethodChannel.Result, private val call: MethodCall) {
    suspend operator fun invoke() {
        try {
            val workingPath = (call.arguments as Map<*, *>)["workingPath"] as String
            Mobile.importRuleSets(workingPath)
            result.success(true)
        } catch (e: Throwable) {
            result.error("IMPORT_RULE_SETS", e.message, null)
        }
    }
}
