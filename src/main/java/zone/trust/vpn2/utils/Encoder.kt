/*
 * Encrypts and decrypts strings with AES in CBC mode, wrapping the ciphertext in Base64, using a
 * key taken once from the device's Android ID. Each call builds a fresh cipher. Any exception
 * makes a method return its input unchanged, so a caller cannot tell a failed transform from a
 * passthrough.
 */
package zone.trust.vpn2.utils

import android.annotation.SuppressLint
import android.provider.Settings
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import zone.trust.vpn2.Application

@SuppressLint("HardwareIds")
class Encoder {
    companion object {
        // Device id, padded when shorter than 16 chars, cut to a 16-byte AES key
        private val key = Settings.Secure.getString(
            Application.application.contentResolver,
            Settings.Secure.ANDROID_ID
        ).trim().run {
            val salt = "-5zv2i1s8lQVqVS-"
            // An 8-character id becomes 24 characters with the salt before the cut to 16; ids of
            // 16 or more characters skip the salt.
            if (length < 16) "$this$salt" else this
        }.substring(0, 16).toByteArray()

        fun decode(str: String): String {
            return try {
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(key))
                String(cipher.doFinal(Base64.decode(str, Base64.DEFAULT)))
            } catch (e: Exception) {
                str
            }
        }

        fun encode(str: String): String {
            return try {
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(key))
                // The trim drops the trailing newline that Base64.DEFAULT appends.
                Base64.encodeToString(cipher.doFinal(str.toByteArray()), Base64.DEFAULT).trim()
            } catch (e: Exception) {
                str
            }
        }
    }
}
