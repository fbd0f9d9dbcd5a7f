// Stand-in for the Flutter engine's EventChannel (the engine is not served on Maven Central).
package io.flutter.plugin.common

import bytes.JsonMethodCodec

/**
 * A named event stream: the Dart side's "listen" and "cancel" calls reach the stream handler, and
 * each event sent while listening goes to the Dart side as a success envelope.
 */
class EventChannel(val messenger: BinaryMessenger, val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)

        fun onCancel(arguments: Any?)
    }

    /** Sends one event to the Dart side of the stream. */
    fun interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val call = JsonMethodCodec.decodeMethodCall(message)
                when (call.method) {
                    "listen" -> it.onListen(call.arguments, EventSink { event ->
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
