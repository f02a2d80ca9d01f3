/*
 * Prepares the native libraries: makes sure the app's files and cache directories exist, passes
 * their paths to Mobile.setup, redirects native stderr to a log file, and replies with an empty
 * string.
 */
package zone.trust.vpn2

import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.mobile.Mobile
import java.io.File

class SetupAction(private val result: MethodChannel.Result) {
    suspend operator fun invoke() {
        try {
            val baseDir = Application.application.filesDir
            baseDir.mkdirs()
            val workingDir = Application.application.cacheDir
            workingDir.mkdirs()

            Mobile.setup(
                baseDir.path,
                baseDir.path,
                workingDir.path,
                false
            )
            // The log sits in the files directory, the same base path given to Mobile.setup above.
            Libbox.redirectStderr(File(baseDir, "stderr2.log").path)
            result.success("")
        } catch (e: Throwable) {
            result.error(e.javaClass.name, e.message, null)
        }
    }
}
