// Stand-in for the Flutter engine embedding's MethodChannel.
package io.flutter.plugin.common

import android.util.Log

class MethodChannel @JvmOverloads constructor(
    private val messenger: BinaryMessenger,
    private val name: String,
    @Suppress("UNUSED_PARAMETER") codec: MethodCodec = StandardMethodCodec.INSTANCE,
    private val taskQueue: BinaryMessenger.TaskQueue? = null,
) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** Handles the calls the Dart side makes on this channel; a handler that throws answers error "error". */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.MessageHandler { message, reply ->
                try {
                    h.onMethodCall(message as MethodCall, ReplyResult(reply))
                } catch (e: RuntimeException) {
                    reply(Reply.Error("error", e.message, Log.getStackTraceString(e)))
                }
            }
        }, taskQueue)
    }

    /** Calls [method] on the Dart side. */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.send(name, MethodCall(method, arguments))
    }
}
