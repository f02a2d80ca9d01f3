/*
 * Lets the Flutter side switch the app's language at runtime and lets native code look up strings
 * in a saved language. Attaching to the engine opens a method channel and keeps the application
 * context. Each "set_locale" call is handled in a coroutine on the injected scope: it builds a
 * Locale and rewrites the configuration of that context's resources. The companion helpers read
 * the saved locale tag from Settings, so native strings follow the user's choice even without a
 * channel call.
 */
package zone.trust.vpn2

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.activity.ComponentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AndroidLocaleManager(private val scope: CoroutineScope) : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    companion object {
        enum class Trigger(val method: String){ setLocale("set_locale")}
        const val TAG = "AndroidLocaleManager"
        const val channelName = "zone.trust.vpn2/locale_manager"

        // Helper to get the locale that should be active based on saved preferences
        private fun getSavedLocale(): Locale? {
            // An underscore tag is split so "en_US" gives Locale("en", "US"), and "a_b_c" keeps
            // only the first and last parts, giving Locale("a", "c"). A blank tag returns null,
            // meaning the system locale is kept.
            val localeTag = Settings.locale
            return if (localeTag.isBlank()) {
                null
            } else if (localeTag.contains("_")) {
                val parts = localeTag.split("_")
                Locale(parts[0], parts.last())
            } else {
                Locale(localeTag)
            }
        }


        fun getLocalizedString(context: Context, stringRes: Int, vararg formatArgs: Any?) : String{
            var localizedContext: Context = context
            val targetLocale = getSavedLocale()

            if (targetLocale != null) {
                val config = Configuration(context.resources.configuration)
                config.setLocale(targetLocale)

                // On Android N and later the lookup uses a separate context and leaves the
                // caller's resources unchanged. Before N, the caller's shared resources are
                // changed in place, so localizedContext stays the original context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    localizedContext = context.createConfigurationContext(config)
                } else {
                    @Suppress("DEPRECATION")
                    context.resources.updateConfiguration(config, context.resources.displayMetrics)
                }
            }

            // Fall back to the original context if the localized lookup fails
            return try {
                // If this lookup throws, the call is retried on the original context. On N and
                // later that context still has its unchanged configuration.
                localizedContext.getString(stringRes, *formatArgs)
            } catch (_: Exception){
                context.getString(stringRes, *formatArgs)
            }
        }
        /**
         * An explicit locale wins over the saved one. If neither exists, nothing changes.
         */
        fun updateLocale(context: Context?, locale: Locale? = null){
            // 1. Get the target locale
            val targetLocale = locale?: getSavedLocale()?: return

            // 2. Update the configuration of the given context
            val resources  = context?.resources
            val config = Configuration(resources?.configuration)
            config.setLocale(targetLocale)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context?.createConfigurationContext(config)
            }
            // The new locale takes effect only through this in-place update of the context's
            // resources. It runs on every SDK level and is skipped when the context is null.
            @Suppress("DEPRECATION")
            resources?.updateConfiguration(config, resources.displayMetrics)
        }

    }

    private var activity: ComponentActivity? = null
    private var channel: MethodChannel? = null
    private var context: Context? = null

    /**
     * A country without a language is ignored, so nothing changes.
     */
    internal fun setAppLocale(language: String?, country: String?) {
        val locale = when {
            language != null && country != null -> Locale(language, country)
            language != null -> Locale(language)
            else -> return
        }
        updateLocale(context, locale)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Throws ClassCastException if the host activity is not a ComponentActivity.
        activity = binding.activity as ComponentActivity
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, channelName)
        channel!!.setMethodCallHandler(this)
        // setAppLocale depends on this context, so set_locale has an effect only after this attach
        // step.
        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        when (call.method){
            Trigger.setLocale.method -> scope.launch {
                // A non-map argument or a non-string value fails a cast here. The failure is sent
                // to Flutter as an error whose code is the exception's class name.
                runCatching {
                    val arguments = call.arguments as Map<*,*>
                    setAppLocale(
                        language = arguments["language"] as String?,
                        country = arguments["country"] as String?
                    )
                    result.success(true)
                }.onFailure { result.error(it.javaClass.name, it.message, null) }
            }
            else -> result.notImplemented()
        }

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

}
