package app.bridatec.bridge

import io.flutter.plugin.common.BinaryMessenger.BinaryReply
import io.flutter.plugin.common.MethodChannel
import channels.ByteHolder
import jobs.RunnableHelper
import tasks.DelayedRunnable

import android.os.Handler
import android.os.Looper
import android.util.Log

    /**
     * kind selects the behaviour. 0 reposts every reply onto the main looper, 1 handles
     * restoration-data replies, and any other kind encodes the reply and hands it to the
     * BinaryReply held in callback.
     */
    class ReplyHandler(
        val kind: Int,
        val ctx: Any?,
        val callback: Any?,
    ) : MethodChannel.Result {

        // Wraps another handler so that its replies are delivered on the main thread.
        constructor(callback: ReplyHandler) : this(0, Handler(Looper.getMainLooper()), callback)

        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
            when (kind) {
                1 -> {
                    // Restoration errors are only logged, with no retry.
                    Log.e("RestorationChannel", "Error " + errorCode + " while sending restoration data to framework: " + errorMessage)
                }
                0 -> {
                    (ctx as Handler).post(CallbackRunner(this, errorCode, errorMessage, errorDetails, 0))
                }
                else -> {
                    // Errors and successes both reach the reply as encoded envelopes; notImplemented
                    // replies null instead.
                    val byteBuffer = (ctx as MethodChannel.IncomingMethodCallHandler).channel.codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails)
                    (this.callback as BinaryReply).reply(byteBuffer)
                }
            }
        }

        override fun notImplemented() {
            when (kind) {
                // Kind 1 ignores an empty reply.
                1 -> {
                }
                // Kind 0 always posts rather than calling directly, so the wrapped handler runs on
                // the main thread.
                0 -> {
                    (ctx as Handler).post(DelayedRunnable(this, 1))
                }
                else -> {
                    (this.callback as BinaryReply).reply(null)
                }
            }
        }

        override fun success(result: Any?) {
            when (kind) {
                // On success, the ByteArray held in callback is stored in ctx; the incoming
                // result itself is not used.
                1 -> {
                    (ctx as ByteHolder).data = this.callback as ByteArray
                }
                0 -> {
                    (ctx as Handler).post(RunnableHelper(4, this, result))
                }
                else -> {
                    val byteBuffer = (ctx as MethodChannel.IncomingMethodCallHandler).channel.codec.encodeSuccessEnvelope(result)
                    (this.callback as BinaryReply).reply(byteBuffer)
                }
            }
        }
    }
