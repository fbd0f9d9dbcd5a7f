// Stand-in for the Flutter engine's MethodChannel (the engine is not served on Maven Central): a
// named channel on the messenger whose calls and replies go through the JSON method codec.
package io.flutter.plugin.common

import android.util.Log
import app.bridatec.bridge.ReplyHandler
import bytes.JsonMethodCodec
import java.nio.ByteBuffer

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    val codec = JsonMethodCodec

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The reply to one method call: a result, an error, or not implemented. */
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { IncomingMethodCallHandler(this, it) })
    }

    /** Calls a method on the Dart side; nothing waits for its answer. */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.send(name, codec.encodeMethodCall(MethodCall(method, arguments)), null)
    }

    /** The channel's incoming handler: decodes each call and hands it on with its reply. */
    class IncomingMethodCallHandler(val channel: MethodChannel, val handler: MethodCallHandler) :
        BinaryMessenger.BinaryMessageHandler {
        override fun onMessage(message: ByteBuffer?, reply: BinaryMessenger.BinaryReply) {
            // Replies may come from any thread; the wrapper answers on the main looper.
            val result = ReplyHandler(ReplyHandler(2, this, reply))
            try {
                handler.onMethodCall(channel.codec.decodeMethodCall(message), result)
            } catch (e: RuntimeException) {
                Log.e("MethodChannel#" + channel.name, "Failed to handle method call", e)
                result.error("error", e.message, Log.getStackTraceString(e))
            }
        }
    }
}
