package bytes

import android.util.Log
import app.bridatec.bridge.ReplyHandler

/** A named method channel on the messenger, with the JSON method codec. */
class BinaryCodecImpl(val messenger: Messenger, val name: String) {
    val codec = JsonMethodCodec

    fun interface CallHandler {
        fun onMethodCall(call: MethodCall, result: MessageHandler)
    }

    fun setHandler(handler: CallHandler?) {
        messenger.setMessageHandler(name, handler?.let { MessengerHolder(this, it) })
    }

    /** Calls a method on the Dart side; nothing waits for its answer. */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.send(name, codec.encodeMethodCall(MethodCall(method, arguments)), null)
    }
}

/** The channel's incoming handler: decodes each call and hands it on with its reply. */
class MessengerHolder(val channel: BinaryCodecImpl, val handler: BinaryCodecImpl.CallHandler) : io.flutter.plugin.common.BinaryMessenger.BinaryMessageHandler {
    override fun onMessage(message: java.nio.ByteBuffer?, reply: buffers.BufferSink) {
        // Replies may come from any thread; the wrapper answers on the main looper.
        val result = ReplyHandler(ReplyHandler(2, this, reply))
        try {
            handler.onMethodCall(channel.codec.decodeMethodCall(message), result)
        } catch (e: RuntimeException) {
            Log.e("MethodChannel#" + channel.name, "Failed to handle method call", e)
            result.onError("error", e.message, Log.getStackTraceString(e))
        }
    }
}
