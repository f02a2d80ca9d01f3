/*
 * Reports whether any line of `ps` output contains one of four fixed substrings, and returns false
 * if any exception occurs while launching or reading.
 */
package zone.trust.vpn2

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale

/**
 * Generic process-list probe.
 *
 * Scans `ps` output lines for known malicious process names.
 */
object ProcessMonitor {
    fun isMaliciousProcessRunning(): Boolean {
        val maliciousProcesses = arrayOf("frida-server", "xposed", "magisk", "supersu")
        return try {
            val process = Runtime.getRuntime().exec("ps")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            try {
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    for (proc in maliciousProcesses) {
                        // Each line is lowercased before matching, so "Magisk" on a line still
                        // matches "magisk".
                        if (line!!.lowercase(Locale.getDefault()).contains(proc)) {
                            return true
                        }
                    }
                }
            } finally {
                // This also runs on the early match return, so the reader and child process are
                // released either way.
                reader.close()
                process.destroy()
            }
            false
        } catch (e: Exception) {
            false
        }
    }
}
