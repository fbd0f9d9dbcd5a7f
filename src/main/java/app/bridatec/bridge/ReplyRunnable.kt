package app.bridatec.bridge

/**
 * A success reply with [value], posted to the thread that runs it. [kind] names the caller (1 the
 * audio processor, 8 Alipay); both answer the same way.
 */
class ReplyRunnable(
    private val kind: Int,
    private val callback: ReplyHandler,
    private val value: Any?,
) : Runnable {

    override fun run() {
        callback.success(value)
    }
}
