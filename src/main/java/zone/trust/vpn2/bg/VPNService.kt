/*
 * VpnService host for BoxService: it forwards start, bind, revoke and destroy, and it opens one
 * tunnel descriptor after a start command. instance and hasTunnel let other code read its state.
 */
package zone.trust.vpn2.bg

import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import zone.trust.vpn2.Settings
import zone.trust.vpn2.constant.Status

class VPNService : VpnService() {

    companion object {
        @Volatile
        var instance: VPNService? = null
            private set
    }

    private val box by lazy { BoxService(this) }
    private var tunnel: ParcelFileDescriptor? = null

    val currentStatus: Status get() = box.currentStatus
    val hasTunnel: Boolean get() = tunnel != null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val result = box.onStartCommand(intent)
        // Read back by is_always_on when no service runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Settings.alwaysOnVpnActive = isAlwaysOn
        if (tunnel == null) {
            // establish returns null or throws when the VPN cannot be set up; either way tunnel
            // stays null and the next start tries again.
            tunnel = runCatching { Builder().addAddress("172.19.0.1", 30).setSession("tun0").establish() }.getOrNull()
        }
        return result
    }

    override fun onBind(intent: Intent): IBinder? {
        // The system binds with SERVICE_INTERFACE to manage the VPN itself.
        if (intent.action == SERVICE_INTERFACE) return super.onBind(intent)
        return box.onBind()
    }

    /**
     * The system calls this when VPN permission is revoked; the service then stops through the
     * normal path.
     */
    override fun onRevoke() {
        box.stopService()
    }

    override fun onDestroy() {
        box.onDestroy()
        runCatching { tunnel?.close() }
        tunnel = null
        if (instance == this) instance = null
        super.onDestroy()
    }
}
