// Stand-in for Flutter's method channels (not served here). Messages cross the stand-in engine as
// objects, with no codec: a call is a MethodCall; a reply is listOf(result) for success,
// listOf(code, message, details) for an error and null for not implemented.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun interface BinaryReply {
        fun reply(reply: Any?)
    }

    fun interface BinaryMessageHandler {
        fun onMessage(message: Any?, reply: BinaryReply)
    }

    fun send(channel: String, message: Any?, callback: BinaryReply?)

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            // A handler that throws here passes the exception to the sender, unlike Flutter's
            // MethodChannel, which catches it and replies with an error.
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                it.onMethodCall(message as MethodCall, object : Result {
                    override fun success(result: Any?) = reply.reply(listOf(result))
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(listOf(errorCode, errorMessage, errorDetails))
                    override fun notImplemented() = reply.reply(null)
                })
            }
        })
    }

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(name, MethodCall(method, arguments), callback?.let {
            BinaryMessenger.BinaryReply { reply ->
                val envelope = reply as List<*>?
                when (envelope?.size) {
                    null -> it.notImplemented()
                    1 -> it.success(envelope[0])
                    else -> it.error(envelope[0] as String, envelope[1] as String?, envelope[2])
                }
            }
        })
    }
}
