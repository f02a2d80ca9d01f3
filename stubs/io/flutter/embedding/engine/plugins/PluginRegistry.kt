// Stand-in for the Flutter engine embedding's engine-side PluginRegistry: attaches plugins to the engine and the activity.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class PluginRegistry(private val pluginBinding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    /** Attaches [plugin] to the engine, and to the activity if one is attached; a second plugin of the same class is ignored. */
    fun add(plugin: FlutterPlugin) {
        if (has(plugin.javaClass)) return
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(pluginBinding)
        val binding = activityBinding
        if (plugin is ActivityAware && binding != null) plugin.onAttachedToActivity(binding)
    }

    /** Whether a plugin of [pluginClass] is added. */
    fun has(pluginClass: Class<out FlutterPlugin>): Boolean = plugins.containsKey(pluginClass)

    /** Detaches every plugin from the activity and the engine and forgets them. */
    fun removeAll() {
        detachFromActivity()
        plugins.values.toList().forEach { it.onDetachedFromEngine(pluginBinding) }
        plugins.clear()
    }

    /** Attaches the activity-aware plugins to [activity]. */
    fun attachToActivity(activity: Activity) {
        val binding = ActivityPluginBinding(activity)
        activityBinding = binding
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
    }

    /** Detaches the activity-aware plugins from the attached activity, if any. */
    fun detachFromActivity() {
        if (activityBinding == null) return
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        activityBinding = null
    }

    /** Passes an activity result to the listeners on the activity binding; true if one handled it. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activityBinding?.onActivityResult(requestCode, resultCode, data) ?: false

    /** Passes a permissions result to the listeners on the activity binding; true if one handled it. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        activityBinding?.onRequestPermissionsResult(requestCode, permissions, grantResults) ?: false
}
