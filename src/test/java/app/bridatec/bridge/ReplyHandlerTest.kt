/*
 * Tests two reply paths. The first is a MethodChannel whose handler answers from a worker thread;
 * its replies reach the sender only after the main looper is idled. The second is ReplyHandler,
 * which stores the given bytes in a ByteHolder only when it gets a success.
 */
package app.bridatec.bridge

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import bytes.JsonMethodCodec
import io.flutter.plugin.common.MethodCall
import channels.ByteHolder
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReplyHandlerTest {
    @Test
    fun workerThreadRepliesArriveOnMainLooper() {
        val executor = DartExecutor()
        MethodChannel(executor, "ch").setMethodCallHandler { call, result ->
            if (call.method == "boom") error("boom")
            // The worker is joined before the handler returns, so the result is set off the main
            // thread but before send returns; the reply then waits in the main looper.
            Thread {
                when (call.method) {
                    "ok" -> result.success(call.arguments)
                    "fail" -> result.error("E", "bad", 7)
                    else -> result.notImplemented()
                }
            }.apply { start(); join() }
        }
        val replies = listOf("ok", "fail", "none", "boom").map { method ->
            var reply: Any? = "unanswered"
            executor.dartSide.send("ch", JsonMethodCodec.encodeMethodCall(MethodCall(method, "x"))) {
                reply = JsonMethodCodec.decodeMessage(it)
            }
            // Nothing has arrived yet: delivery only happens when the main looper runs.
            assertEquals("unanswered", reply)
            shadowOf(Looper.getMainLooper()).idle()
            reply
        }
        // Envelope shapes: success is [value], error is [code, message, details], and
        // notImplemented decodes to null.
        assertEquals(listOf(listOf("x"), listOf("E", "bad", 7), null), replies.take(3))
        assertEquals(listOf("error", "boom"), (replies[3] as List<*>).take(2))
    }

    @Test
    fun restorationReplyStoresBytesOnSuccessOnly() {
        val holder = ByteHolder()
        val bytes = byteArrayOf(1)
        // Neither error nor notImplemented may touch the holder.
        ReplyHandler(1, holder, bytes).apply { error("E", "m", null); notImplemented() }
        assertNull(holder.data)
        ReplyHandler(1, holder, bytes).success(null)
        // assertSame: the holder keeps the very array passed in.
        assertSame(bytes, holder.data)
    }
}
