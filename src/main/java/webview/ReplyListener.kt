package webview

import app.bridatec.config.ReplyCallbackAdapter
import callbacks.VoidReply
import io.flutter.plugin.common.BasicMessageChannel

/**
 * Turns the Dart side's answer to a WebViewClient event into a Result for [reply], by the rules of
 * [ReplyCallbackAdapter]. [kind] is the callers' number for the event whose answer this is.
 */
class ReplyListener(reply: VoidReply, val kind: Int) :
    BasicMessageChannel.Reply<Any?> by ReplyCallbackAdapter(reply)
