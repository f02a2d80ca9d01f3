package zone.trust.vpn2

import android.content.Context
import android.os.Debug
import java.io.BufferedReader
import java.io.FileReader

object DebugProtection {

    /**
     * Checks if the application is the debug version.
     */
    fun isDebugVersion(context: Context): Boolean {
        val flags = context.applicationInfo.flags
        return (flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * Checks if a debugger is connected via the standard Android Debug interface.
     */
    fun isDebuggerConnected(): Boolean {
        return Debug.isDebuggerConnected()
    }

    /**
     * Checks the TracerPid in /proc/self/status.
     * If the value is not zero, a tracer (like gdb or strace) is attached.
     */
    fun isTracerPid(): Boolean {
        return try {
            val reader = BufferedReader(FileReader("/proc/self/status"))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                if (line?.startsWith("TracerPid:") == true) {
                    // "TracerPid:" is 10 characters long, so "TracerPid:\t1234" parses to 1234 and
                    // returns true.
                    val tracerPid = line!!.substring(10).trim { it <= ' ' }.toInt()
                    reader.close()
                    return tracerPid != 0
                }
            }
            reader.close()
            false
        } catch (e: Exception) {
            // If the file cannot be read or the value cannot be parsed, this reports that no
            // tracer is attached.
            false
        }
    }
}
