/*
 * Computes a SHA-256 digest of the app's own package file and compares its lowercase hex form with
 * an expected string held in the code.
 */
package zone.trust.vpn2

import android.content.Context
import java.io.FileInputStream
import java.security.MessageDigest

object IntegrityCheck {

    private fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder()
        // "%02x" gives two lowercase hex digits per byte, including for negative byte values.
        for (b in bytes) sb.append("%02x".format(b))
        return sb.toString()
    }

    fun verifyApkHash(context: Context): Boolean {
        // Any exception, such as an unreadable package path, makes the check return false.
        return try {
            val apkPath = context.packageCodePath
            val expectedHash = "your_expected_hash"

            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(apkPath).use { input ->
                val buffer = ByteArray(1024)
                var read: Int
                while (input.read(buffer).also { read = it } != -1) {
                    digest.update(buffer, 0, read)
                }
            }

            val hashBytes = digest.digest()
            val hashHex = bytesToHex(hashBytes)

            hashHex == expectedHash
        } catch (e: Exception) {
            false
        }
    }
}
