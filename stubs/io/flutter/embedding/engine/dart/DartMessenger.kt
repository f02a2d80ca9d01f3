// Stand-in for the Flutter engine embedding's messenger: in-process, values passed as they are; its public
// Dart-side methods let a caller play the Dart app.
package io.flutter.embedding.engine.dart

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.Reply
import io.flutter.plugin.common.ReplyResult
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DartMessenger : BinaryMessenger {
    private class BackgroundQueue : BinaryMessenger.TaskQueue {
        val executor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "flutter-bg").apply { isDaemon = true } }
    }

    private class Entry(val handler: BinaryMessenger.MessageHandler, val queue: BackgroundQueue?)

    private val mainHandler = Handler(Looper.getMainLooper())
    private val androidHandlers = ConcurrentHashMap<String, Entry>()
    private val dartHandlers = ConcurrentHashMap<String, BinaryMessenger.MessageHandler>()

    override fun makeBackgroundTaskQueue(): BinaryMessenger.TaskQueue = BackgroundQueue()

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.MessageHandler?, taskQueue: BinaryMessenger.TaskQueue?) {
        if (handler == null) androidHandlers.remove(channel)
        else androidHandlers[channel] = Entry(handler, taskQueue as BackgroundQueue?)
    }

    override fun send(channel: String, message: Any?) {
        dartHandlers[channel]?.onMessage(message) {}
    }

    /** Dart side: calls [method] on [channel]; [callback] gets the Android side's reply (NotImplemented if no handler). */
    fun invokeMethod(channel: String, method: String, arguments: Any?, callback: Reply.Callback) {
        deliver(channel, MethodCall(method, arguments)) { callback.onReply(it as? Reply ?: Reply.NotImplemented) }
    }

    /** Dart side: listens to event channel [channel]; the events the Android side sends reach [sink]. */
    fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink) {
        dartHandlers[channel] = BinaryMessenger.MessageHandler { message, _ -> sink.success(message) }
        deliver(channel, MethodCall("listen", arguments)) {}
    }

    /** Dart side: stops listening to event channel [channel]. */
    fun cancel(channel: String, arguments: Any?) {
        dartHandlers.remove(channel)
        deliver(channel, MethodCall("cancel", arguments)) {}
    }

    /** Dart side: [handler] answers the calls the Android side makes with MethodChannel.invokeMethod on [channel] (null removes it). */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) dartHandlers.remove(channel)
        else dartHandlers[channel] = BinaryMessenger.MessageHandler { message, reply ->
            handler.onMethodCall(message as MethodCall, ReplyResult(reply))
        }
    }

    private fun deliver(channel: String, message: Any?, reply: (Any?) -> Unit) {
        val entry = androidHandlers[channel] ?: return reply(null)
        val task = Runnable { entry.handler.onMessage(message, reply) }
        if (entry.queue != null) entry.queue.executor.execute(task) else mainHandler.post(task)
    }
}
