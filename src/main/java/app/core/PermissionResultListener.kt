package app.core

import android.Manifest
import android.content.pm.PackageManager
import io.flutter.plugin.common.PluginRegistry

/**
 * Answers the call GeoMockPlugin parked while asking for fine location (request codes 100, 200
 * and 300): runs it again once granted, or fails it when denied.
 */
class PermissionResultListener(private val plugin: GeoMockPlugin) : PluginRegistry.RequestPermissionsResultListener {
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        if (requestCode != 100 && requestCode != 200 && requestCode != 300) return false
        val result = plugin.pendingResult ?: return true
        val call = plugin.pendingCall
        plugin.pendingResult = null
        plugin.pendingCall = null
        val index = permissions.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (call != null && index >= 0 && grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED) {
            plugin.onMethodCall(call, result)
        } else {
            result.error("PERMISSION_DENIED", "Location permission denied", null)
        }
        return true
    }
}
