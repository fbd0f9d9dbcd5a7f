// Stand-in for the Flutter engine's DartExecutor (the engine is not served on Maven Central).
// Its messenger is in process and has two sides: the app's handlers (setMessageHandler) answer what
// the Dart side sends, and what the app sends goes to the handlers of `dartSide`, which plays the
// Dart program. A message to a channel with no handler is answered with null, as the engine does.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer

class DartExecutor : BinaryMessenger {
    private val platformHandlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()
    private val dartHandlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()

    val binaryMessenger: BinaryMessenger
        get() = this

    /** The Dart program's end of the messenger. */
    val dartSide: BinaryMessenger = object : BinaryMessenger {
        override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) =
            deliver(platformHandlers, channel, message, callback)

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) =
            register(dartHandlers, channel, handler)
    }

    fun hasHandler(channel: String): Boolean = synchronized(platformHandlers) { platformHandlers.containsKey(channel) }

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) =
        deliver(dartHandlers, channel, message, callback)

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) =
        register(platformHandlers, channel, handler)

    private fun deliver(
        handlers: HashMap<String, BinaryMessenger.BinaryMessageHandler>,
        channel: String,
        message: ByteBuffer?,
        callback: BinaryMessenger.BinaryReply?,
    ) {
        val handler = synchronized(handlers) { handlers[channel] }
        if (handler == null) {
            callback?.reply(null)
        } else {
            handler.onMessage(message, callback ?: BinaryMessenger.BinaryReply {})
        }
    }

    private fun register(
        handlers: HashMap<String, BinaryMessenger.BinaryMessageHandler>,
        channel: String,
        handler: BinaryMessenger.BinaryMessageHandler?,
    ) {
        synchronized(handlers) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }
    }
}
