/*
 * Android service without a tunnel that hands start, bind and destroy to a lazily created
 * BoxService and exposes itself through instance while alive.
 */
package zone.trust.vpn2.bg

import android.app.Service
import android.content.Intent
import android.os.IBinder
import zone.trust.vpn2.constant.Status

class ProxyService : Service() {

    companion object {
        @Volatile
        var instance: ProxyService? = null
            private set
    }

    private val box by lazy { BoxService(this) }

    val currentStatus: Status get() = box.currentStatus

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = box.onStartCommand(intent)

    override fun onBind(intent: Intent): IBinder = box.onBind()

    override fun onDestroy() {
        box.onDestroy()
        // Cleared only when it still points to this service, so a newer instance is kept.
        if (instance == this) instance = null
        super.onDestroy()
    }
}
