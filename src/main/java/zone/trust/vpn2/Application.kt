/*
 * Keeps the running Application in a static field so code without a Context can reach it and its
 * system services. Every accessor throws until onCreate has assigned it.
 */
package zone.trust.vpn2

import android.app.NotificationManager
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.PowerManager
import androidx.core.content.getSystemService
import app.core.ShortcutPublisher
import android.app.Application as AndroidApplication

class Application : AndroidApplication() {

    companion object {
        lateinit var application: Application
        val packageManager: PackageManager get() = application.packageManager
        val notification: NotificationManager get() = application.getSystemService()!!
        val notificationManager: NotificationManager get() = notification
        val connectivity: ConnectivityManager get() = application.getSystemService()!!
        val powerManager: PowerManager get() = application.getSystemService()!!
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        // The crash handler goes in right after the instance is set, so exceptions from later
        // setup are logged.
        CrashHandler.install(this)
        ShortcutPublisher.filter = ShortcutActions
    }
}
