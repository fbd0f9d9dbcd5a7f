package jobs

import app.bridatec.bridge.ReplyHandler

/**
 * Kind 4 is a success reply posted by ReplyHandler kind 0: [target] is that main-thread wrapper,
 * whose callback is the inner handler that gets [value].
 */
class RunnableHelper(
    private val kind: Int,
    private val target: Any?,
    private val value: Any?,
) : Runnable {

    override fun run() {
        when (kind) {
            4 -> ((target as ReplyHandler).callback as ReplyHandler).success(value)
        }
    }
}
