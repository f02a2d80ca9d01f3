// Stand-in for the Flutter engine embedding's EventChannel: the Dart side sends "listen" / "cancel" calls, events go back as values.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    fun interface EventSink {
        fun success(event: Any?)
    }

    /** Handles the Dart side's listen and cancel; events sent to the sink go to the Dart-side listener. */
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.MessageHandler { message, reply ->
                val call = message as MethodCall
                when (call.method) {
                    "listen" -> {
                        h.onListen(call.arguments, EventSink { messenger.send(name, it) })
                        reply(Reply.Success(null))
                    }
                    "cancel" -> {
                        h.onCancel(call.arguments)
                        reply(Reply.Success(null))
                    }
                    else -> reply(Reply.NotImplemented)
                }
            }
        })
    }
}
