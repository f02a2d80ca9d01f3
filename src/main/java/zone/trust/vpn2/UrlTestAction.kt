/*
 * Runs a libbox URL test for one group, and failures propagate to the caller.
 */
package zone.trust.vpn2

import io.nekohasekai.libbox.Libbox

class UrlTestAction(private val groupTag: String) {
    @Throws(Throwable::class)
    suspend fun run() {
        Libbox.newStandaloneCommandClient().urlTest(groupTag)
    }
}
