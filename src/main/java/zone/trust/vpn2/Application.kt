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
        val packageManager: PackageManager by lazy { application.packageManager }
        val notification: NotificationManager by lazy { application.getSystemService()!! }
        val notificationManager: NotificationManager get() = notification
        val connectivity: ConnectivityManager by lazy { application.getSystemService()!! }
        val powerManager: PowerManager by lazy { application.getSystemService()!! }
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        CrashHandler.install(this)
        ShortcutPublisher.filter = ShortcutActions
    }
}
