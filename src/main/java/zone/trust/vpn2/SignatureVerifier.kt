/*
 * Compares the first signing certificate of the running package, as a char string, with a fixed
 * value and reports whether they match.
 */
package zone.trust.vpn2

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature

object SignatureVerifier {
    fun verifySignature(context: Context): Boolean {
        return try {
            val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            // A null signatures array throws here and, like any lookup failure, returns false.
            val signatures: Array<Signature> = packageInfo.signatures!!
            val signature = signatures[0].toCharsString()
            val expectedSignature = "your_expected_signature"
            signature == expectedSignature
        } catch (e: Exception) {
            false
        }
    }
}
