/*
 * Becomes the default uncaught-exception handler. It appends each crash's thread name and stack
 * trace to crash.log, then passes the crash to the handler it replaced.
 */
package zone.trust.vpn2

import android.content.Context
import io.nekohasekai.mobile.Mobile
import java.io.File

/** Writes uncaught exceptions, and the core's own crash output, to one log file under filesDir. */
object CrashHandler : Thread.UncaughtExceptionHandler {

    private lateinit var logFile: File
    private var previous: Thread.UncaughtExceptionHandler? = null

    fun install(context: Context) {
        logFile = File(context.filesDir, "crash.log")
        runCatching { Mobile.initCrashLog(logFile.path) }
        // takeIf stops a second install from chaining the handler to itself, which would recurse.
        previous = Thread.getDefaultUncaughtExceptionHandler().takeIf { it !== this }
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    val crashLog: String
        get() = if (logFile.exists()) logFile.readText() else ""

    fun clearCrashLog() {
        logFile.delete()
    }

    override fun uncaughtException(thread: Thread, error: Throwable) {
        // A failed write is ignored so the previous handler still runs.
        runCatching { logFile.appendText("Thread ${thread.name}: ${error.stackTraceToString()}\n") }
        previous?.uncaughtException(thread, error)
    }
}
