/*
 * Shows how ReplyCallbackAdapter maps Dart replies to Results. A one-element list is a success, a
 * three-element list becomes a ChannelError with code, message and details, and any other value
 * fails with code channel-error.
 */
package app.bridatec.config

import org.junit.Assert.assertEquals
import org.junit.Test
import pigeon.ChannelError

class ReplyCallbackAdapterTest {
    @Test
    fun turnsRepliesIntoResults() {
        val got = mutableListOf<Result<Unit>>()
        val a = ReplyCallbackAdapter { got += it }
        a.reply(listOf(null))
        a.reply(listOf("c", "m", "d"))
        a.reply("x")
        val e = got.map { it.exceptionOrNull() as ChannelError? }
        assertEquals(null, e[0])
        assertEquals(listOf("c", "m", "d"), e[1]!!.run { listOf(code, message, details) })
        assertEquals("channel-error", e[2]!!.code)
    }
}
