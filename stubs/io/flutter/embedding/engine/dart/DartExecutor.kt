// Stand-in for the Flutter engine's DartExecutor (the engine is not served on Maven Central).
// Its messenger is in process: each channel name maps to the handler set for it, and a message sent
// on a channel with no handler is answered with null, as the engine does.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()

    val binaryMessenger: BinaryMessenger
        get() = this

    fun hasHandler(channel: String): Boolean = synchronized(handlers) { handlers.containsKey(channel) }

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
        val handler = synchronized(handlers) { handlers[channel] }
        if (handler == null) {
            callback?.reply(null)
        } else {
            handler.onMessage(message, callback ?: BinaryMessenger.BinaryReply {})
        }
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        synchronized(handlers) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }
    }
}
