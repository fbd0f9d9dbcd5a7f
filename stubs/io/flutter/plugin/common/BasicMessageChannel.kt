// Stand-in for the Flutter engine's BasicMessageChannel (the engine is not served on Maven Central):
// sends a message encoded with its codec on a named channel and decodes the answer.
package io.flutter.plugin.common

class BasicMessageChannel<T>(
    val messenger: BinaryMessenger,
    val name: String,
    val codec: MessageCodec<T>,
    val taskQueue: Any?,
) {
    fun interface Reply<T> {
        fun reply(reply: T?)
    }

    fun send(message: T?, callback: Reply<T>?) {
        messenger.send(name, codec.encodeMessage(message), callback?.let { reply ->
            BinaryMessenger.BinaryReply { bytes -> reply.reply(codec.decodeMessage(bytes)) }
        })
    }
}
