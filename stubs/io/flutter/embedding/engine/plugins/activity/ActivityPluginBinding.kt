// Stand-in for the Flutter engine embedding's ActivityPluginBinding.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    private val activityResultListeners = mutableListOf<PluginRegistry.ActivityResultListener>()
    private val permissionsResultListeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        activityResultListeners.add(listener)
    }

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionsResultListeners.add(listener)
    }

    /** Passes an activity result to every listener; true if one of them handled it. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activityResultListeners.toList().fold(false) { handled, l -> l.onActivityResult(requestCode, resultCode, data) || handled }

    /** Passes a permissions result to every listener; true if one of them handled it. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        permissionsResultListeners.toList().fold(false) { handled, l ->
            l.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled
        }
}
