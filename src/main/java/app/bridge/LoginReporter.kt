package app.bridge

import app.bridatec.bridge.ReplyHandler
import okhttp3.OkHttpClient

/**
 * The WeChat login under way: the Dart side's pending reply, its ad slot id, and the HTTP client
 * WXEntryActivity posts the login with (settable, e.g. to reach a login server stand-in).
 */
object LoginReporter {

    var client: OkHttpClient = OkHttpClient()

    var adSlotId: String? = null

    /** Spent by the login's first answer; null when no login waits. */
    var pendingReply: ReplyHandler? = null

    /** Answers the pending login with an error; nothing once the reply is spent. */
    fun report(code: String, message: String) {
        takePendingReply()?.error(code, message, null)
    }

    /** Answers the pending login with the login server's result; nothing once the reply is spent. */
    fun succeed(result: Any?) {
        takePendingReply()?.success(result)
    }

    private fun takePendingReply(): ReplyHandler? {
        val reply = pendingReply
        pendingReply = null
        return reply
    }
}
