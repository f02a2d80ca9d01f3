// Stand-in for the Flutter app-shortcuts plug-in (launcher shortcut menu, intent extras
// "dev.appshortcutsmenu.*"): the items the Dart side sets, an app filter over them, and their
// publication through Android's ShortcutManager.
package app.core

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import zone.trust.vpn2.ShortcutActivity

/** One launcher shortcut; each [extras] entry travels as a "dev.appshortcutsmenu.data.<key>" extra. */
data class ShortcutItem(val id: String, val label: String?, val extras: Map<String, String> = emptyMap())

/** Lets the app adjust the items before they are published. */
interface ItemFilter {
    fun filter(context: Context, items: List<ShortcutItem>): List<ShortcutItem>
}

object ShortcutPublisher {
    private const val PREFS = "app_shortcuts_menu"
    private const val KEY_ITEMS = "items"

    /** Runs over the items on every push. */
    @Volatile
    var filter: ItemFilter? = null

    /** Keeps the items set by the Dart side, so later pushes republish them, and publishes them. */
    fun setItems(context: Context, items: List<ShortcutItem>) {
        val json = JSONArray(items.map { item ->
            JSONObject().put("id", item.id).put("label", item.label).put("extras", JSONObject(item.extras))
        })
        prefs(context).edit().putString(KEY_ITEMS, json.toString()).apply()
        push(context)
    }

    /** Publishes the stored items, run through [filter], as the dynamic shortcuts; nothing before items are set. */
    fun push(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return
        val stored = prefs(context).getString(KEY_ITEMS, null) ?: return
        val json = JSONArray(stored)
        val items = (0 until json.length()).map { i ->
            val item = json.getJSONObject(i)
            val extras = item.getJSONObject("extras")
            ShortcutItem(
                item.getString("id"),
                item.optString("label").takeIf { item.has("label") },
                extras.keys().asSequence().associateWith { extras.getString(it) }
            )
        }
        val shortcuts = (filter?.filter(context, items) ?: items).map { item ->
            val intent = Intent(ShortcutHelper.ACTION_SHORTCUT)
                .setClass(context, ShortcutActivity::class.java)
                .putExtra(ShortcutHelper.EXTRA_ID, item.id)
            item.extras.forEach { (key, value) -> intent.putExtra(ShortcutHelper.DATA_PREFIX + key, value) }
            ShortcutInfo.Builder(context, item.id)
                .setShortLabel(item.label?.ifEmpty { null } ?: item.id)
                .setIntent(intent)
                .build()
        }
        context.getSystemService(ShortcutManager::class.java)?.setDynamicShortcuts(shortcuts)
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

object ShortcutHelper {
    const val ACTION_SHORTCUT = "dev.appshortcutsmenu.action.SHORTCUT"
    const val EXTRA_ID = "dev.appshortcutsmenu.extra.ID"
    const val DATA_PREFIX = "dev.appshortcutsmenu.data."

    /** The id of the shortcut that sent [intent], or null for any other intent. */
    fun getShortcutId(intent: Intent?): String? =
        intent?.takeIf { it.action == ACTION_SHORTCUT }?.getStringExtra(EXTRA_ID)

    /** The static shortcuts declared in the manifest, which the plug-in does not handle. */
    fun getShortcuts(context: Context): List<ShortcutInfo> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            context.getSystemService(ShortcutManager::class.java)?.manifestShortcuts.orEmpty()
        } else {
            emptyList()
        }
}

/** The plug-in's channel: the Dart side sets the items with "setItems" ([{id, label, extras}]). */
class AppShortcutsMenuPlugin : FlutterPlugin {
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "dev.appshortcutsmenu").also {
            it.setMethodCallHandler { call, result ->
                if (call.method != "setItems") return@setMethodCallHandler result.notImplemented()
                val items = (call.arguments as List<*>).map {
                    val item = it as Map<*, *>
                    val extras = (item["extras"] as Map<*, *>?).orEmpty()
                    ShortcutItem(item["id"] as String, item["label"] as String?, extras.entries.associate { (k, v) -> k as String to v.toString() })
                }
                ShortcutPublisher.setItems(binding.applicationContext, items)
                result.success(true)
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }
}
