package channels

import bytes.EventEmitter
import bytes.JsonMethodCodec
import bytes.Messenger

/**
 * A named event stream: the Dart side's "listen" and "cancel" calls reach the stream handler, and
 * each event emitted while listening goes to the Dart side as a success envelope.
 */
class StreamChannel(val messenger: Messenger, val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventEmitter)

        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            io.flutter.plugin.common.BinaryMessenger.BinaryMessageHandler { message, reply ->
                val call = JsonMethodCodec.decodeMethodCall(message)
                when (call.method) {
                    "listen" -> it.onListen(call.arguments, EventEmitter { event ->
                        messenger.send(name, JsonMethodCodec.encodeSuccessEnvelope(event), null)
                    })
                    "cancel" -> it.onCancel(call.arguments)
                    else -> {
                        reply.reply(null)
                        return@BinaryMessageHandler
                    }
                }
                reply.reply(JsonMethodCodec.encodeSuccessEnvelope(null))
            }
        })
    }
}
