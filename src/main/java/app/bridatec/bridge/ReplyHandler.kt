package app.bridatec.bridge

import buffers.BufferSink
import bytes.BinaryCodecImpl
import bytes.MessageHandler
import bytes.MessengerHolder
import channels.ByteHolder
import jobs.RunnableHelper
import tasks.DelayedRunnable

import android.os.Handler
import android.os.Looper
import android.util.Log

    /**
     * kind selects the behaviour. 0 reposts every reply onto the main looper, 1 handles
     * restoration-data replies, and any other kind encodes the reply and hands it to the
     * BufferSink held in callback.
     */
    class ReplyHandler(
        val kind: Int,
        val ctx: Any?,
        val callback: Any?,
    ) : MessageHandler {

        // Wraps another handler so that its replies are delivered on the main thread.
        constructor(callback: ReplyHandler) : this(0, Handler(Looper.getMainLooper()), callback)

        private fun noOp() {}

        override fun onError(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
            when (kind) {
                1 -> {
                    // Restoration errors are only logged, with no retry.
                    Log.e("RestorationChannel", "Error " + errorCode + " while sending restoration data to framework: " + errorMessage)
                }
                0 -> {
                    (ctx as Handler).post(CallbackRunner(this, errorCode, errorMessage, errorDetails, 0))
                }
                else -> {
                    // Errors and successes both reach the sink as encoded envelopes; onEmpty
                    // replies null instead.
                    var byteBuffer = ((ctx as MessengerHolder).channel as BinaryCodecImpl).codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails)
                    (this.callback as BufferSink).reply(byteBuffer)
                }
            }
        }

        override fun onEmpty() {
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
                    (this.callback as BufferSink).reply(null)
                }
            }
        }

        override fun onMessage(message: Any?) {
            when (kind) {
                // On success, the ByteArray held in callback is stored in ctx; the incoming
                // message itself is not used.
                1 -> {
                    (ctx as ByteHolder).data = this.callback as ByteArray
                }
                0 -> {
                    (ctx as Handler).post(RunnableHelper(4, this, message))
                }
                else -> {
                    var byteBuffer = ((ctx as MessengerHolder).channel as BinaryCodecImpl).codec.encodeSuccessEnvelope(message)
                    (this.callback as BufferSink).reply(byteBuffer)
                }
            }
        }
    }
