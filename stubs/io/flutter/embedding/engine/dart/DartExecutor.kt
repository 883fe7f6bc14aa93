// Stand-in for Flutter's DartExecutor (not served here). There is no Dart VM: the Dart program's part is
// played by whoever holds dartMessenger, the other end of the channels that native code reaches through
// binaryMessenger. A message sent on one end goes to the handler set for that channel on the other end.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    private val nativeEnd = End()
    private val dartEnd = End()

    init {
        nativeEnd.peer = dartEnd
        dartEnd.peer = nativeEnd
    }

    val binaryMessenger: BinaryMessenger get() = nativeEnd

    /** The Dart side's end of the channels. */
    val dartMessenger: BinaryMessenger get() = dartEnd

    /** Nothing to run: no Dart VM here. */
    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint) {}

    class DartEntrypoint private constructor() {
        companion object {
            @JvmStatic
            fun createDefault() = DartEntrypoint()
        }
    }

    private class End : BinaryMessenger {
        lateinit var peer: End
        val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()

        override fun send(channel: String, message: Any?, callback: BinaryMessenger.BinaryReply?) {
            val handler = peer.handlers[channel]
            if (handler == null) callback?.reply(null) else handler.onMessage(message) { callback?.reply(it) }
        }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }
    }
}
