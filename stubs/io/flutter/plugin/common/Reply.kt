// Stand-in for the Flutter engine embedding's reply envelopes: the answer to a method call as a value.
package io.flutter.plugin.common

sealed class Reply {
    data class Success(val value: Any?) : Reply()
    data class Error(val code: String, val message: String?, val details: Any?) : Reply()
    object NotImplemented : Reply() {
        override fun toString() = "NotImplemented"
    }

    /** Receives the answer to a method call. */
    fun interface Callback {
        fun onReply(reply: Reply)
    }
}

/** A Result that passes each answer on to [reply] as a [Reply]. */
internal class ReplyResult(private val reply: (Any?) -> Unit) : MethodChannel.Result {
    override fun success(result: Any?) = reply(Reply.Success(result))
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        reply(Reply.Error(errorCode, errorMessage, errorDetails))
    override fun notImplemented() = reply(Reply.NotImplemented)
}
