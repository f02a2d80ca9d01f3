// Stand-in for the Flutter engine embedding's BinaryMessenger: messages are passed in-process as values, not bytes.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** A queue that runs a channel's handler off the main thread. */
    interface TaskQueue

    /** Receives one message sent to a channel and answers it once through [reply]. */
    fun interface MessageHandler {
        fun onMessage(message: Any?, reply: (Any?) -> Unit)
    }

    /** Makes a serial queue whose handlers run on a background thread. */
    fun makeBackgroundTaskQueue(): TaskQueue

    /** Registers (or with null removes) the Android-side handler of [channel]; it runs on [taskQueue], or on the main looper. */
    fun setMessageHandler(channel: String, handler: MessageHandler?, taskQueue: TaskQueue? = null)

    /** Sends [message] from the Android side to the Dart side of [channel]. */
    fun send(channel: String, message: Any?)
}
