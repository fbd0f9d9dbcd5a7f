package app.callback

import app.bridatec.bridge.ReplyHandler

/** Kind 3 is the audio processor's error reply: speaking the text failed. */
class CallbackTask(
    private val callback: ReplyHandler,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            3 -> callback.error("SPEAK_FAILED", "Speech synthesis failed", null)
        }
    }
}
