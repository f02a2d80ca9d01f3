/*
 * Bridges a Flutter method channel to Android activity events, so Dart can register listeners per
 * command, cancel them, send the app to the background or end the process. Engine attach creates
 * the channel and routes calls to onMethodCall, while activity attach installs a back-press
 * callback. Each startListening call stores a callback under its command and id in
 * callbackByCommand. On a back press, every callback stored under "back" sends "callListener" with
 * its id and data to Dart over the same channel. Handlers run inside the supplied coroutine scope
 * and reply to the result from there.
 */
package zone.trust.vpn2

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AndroidListener(private val scope: CoroutineScope) :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    ActivityAware {

    companion object {
        const val TAG = "A/FlutterListener"
        const val channelName = "zone.trust.vpn2/android_listener"

        enum class Trigger(val method: String) {
            Start("startListening"),
            Cancel("cancelListening"),
            Hide("hide"),
            Close("close"),
        }
    }

    internal var activity: ComponentActivity? = null

    private var context: Context? = null


    internal var channel: MethodChannel? = null

    /**
     * The outer key is the command name and the inner key is the listener id from Dart.
     * Registering a duplicate id for the same command replaces the earlier callback. Each value
     * takes event data and returns a Runnable that, when run, posts that data to Flutter.
     */
    internal val callbackByCommand: MutableMap<String, MutableMap<Int, ((String) -> Runnable)>> =
        HashMap()


    /**
     * Reattach after a configuration change also calls this, so every attach adds one back
     * callback to that activity's dispatcher.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity as ComponentActivity

        // Because the callback is enabled, the dispatcher hands each back press to it instead of
        // the default back handling, even when no "back" listener is registered.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(
            true // default to enabled
        ) {
            override fun handleOnBackPressed() {
                if (callbackByCommand.containsKey("back")) {

                    val map = callbackByCommand["back"]!!
                    for (entry in map.entries) {
                        // Checks that the id is still present in the live map before invoking its
                        // callback.
                        if (callbackByCommand["back"]?.get(entry.key) != null) {
                            entry.value("back").run()
                        }
                    }
                }
            }
        }
        this.activity!!.onBackPressedDispatcher.addCallback(
            this.activity!!,
            callback
        )
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, channelName)
        channel!!.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    /**
     * With activity cleared, Hide and Close do nothing until an activity is attached again.
     */
    override fun onDetachedFromActivity() {
        this.activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        this.onDetachedFromActivity()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            Trigger.Start.method -> {
                scope.launch {
                    // A missing or wrongly typed argument throws inside runCatching and is
                    // answered as an error.
                    runCatching {
                        val args = call.arguments as Map<*, *>

                        val id = args["id"] as Int
                        val command = args["command"] as String

                        val cbArgMap = HashMap<String, Any>()

                        // The first listener for a command creates that command's inner map.
                        if (!callbackByCommand.containsKey(command)) {
                            callbackByCommand[command] = HashMap()
                        }
                        // Registers a listener that forwards the event data back to Flutter
                        callbackByCommand[command]?.set(id, object : ((String) -> Runnable),
                            Runnable {
                            // Writes the id and data into the argument map captured for this
                            // registration and returns the same object, so callers chain
                            // callback(data).run().
                            override fun invoke(data: String): Runnable {

                                val cmdMap = callbackByCommand[command]
                                if (cmdMap != null && cmdMap.containsKey(id)) {
                                    cbArgMap["id"] = id
                                    cbArgMap["data"] = data
                                }
                                return this
                            }

                            override fun run() {
                                // Needs the channel created in onAttachedToEngine, and delivers
                                // the map to the Dart handler named "callListener".
                                channel!!.invokeMethod("callListener", cbArgMap)
                            }

                        })
                        result.success("")
                    }.onFailure { result.error(it.javaClass.name, it.message, null) }
                }
            }

            Trigger.Cancel.method -> {
                scope.launch {
                    runCatching {
                        val args = call.arguments as Map<*, *>

                        val id = args["id"] as Int
                        val command = args["command"] as String
                        if (callbackByCommand.containsKey(command)) {
                            // Removing an unknown command or id changes nothing but still replies
                            // success.
                            callbackByCommand[command]?.remove(id)
                        }
                        result.success("")
                    }.onFailure { result.error(it.javaClass.name, it.message, null) }
                }
            }

            Trigger.Hide.method -> {
                scope.launch {
                    runCatching {
                        print("hide!!")
                        // Passing true backgrounds the whole task whether or not this activity is
                        // its root.
                        activity?.moveTaskToBack(true);
                        result.success("")
                    }
                }
            }

            Trigger.Close.method -> {
                scope.launch {
                    runCatching {
                        print("close!!")
                        activity?.finishAffinity()
                        activity?.finishAndRemoveTask()
                        // Ends the process, so Dart never receives a reply to this call.
                        System.exit(0);
                    }
                }
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Reuses the attach path to bind the recreated activity and register a back callback on it.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.onAttachedToActivity(binding)
    }
}
