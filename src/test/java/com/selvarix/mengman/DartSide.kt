package com.selvarix.mengman

import android.os.Looper
import bytes.JsonMethodCodec
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side: sends method calls over the engine's messenger and reads the replies. */
class DartSide(val activity: MainActivity) {
    val messenger = activity.flutterEngine!!.dartExecutor.dartSide

    class Reply {
        var answered = false
        var envelope: List<*>? = null
        val notImplemented get() = answered && envelope == null
        val result get() = envelope!!.also { check(it.size == 1) { "error reply: $it" } }[0]
        val errorCode get() = envelope!!.also { check(it.size == 3) { "success reply: $it" } }[0]
    }

    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        messenger.send(channel, JsonMethodCodec.encodeMethodCall(MethodCall(method, arguments))) { bytes ->
            reply.answered = true
            reply.envelope = JsonMethodCodec.decodeMessage(bytes) as List<*>?
        }
        idle()
        return reply
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/** Idles the main looper until [done] holds, for work that answers from another thread (bounded). */
fun await(done: () -> Boolean) {
    repeat(1000) { if (done()) return; Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
    fail("timed out")
}
