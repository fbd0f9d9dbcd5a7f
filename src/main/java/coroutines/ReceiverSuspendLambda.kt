package coroutines

import continuation.ContinuationBase
import kotlin.coroutines.Continuation

/**
 * Runs [block] once with [receiver], then hands back the resumed value.
 */
internal class ReceiverSuspendLambda(
    val block: Function2<Any?, Continuation<Any?>, Any?>,
    completion: Continuation<Any?>?,
    val receiver: Continuation<Any?>
) : ContinuationBase(completion) {
    // 0: not started, 1: block invoked, 2: completed
    var label = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            // label moves to 1 before block runs, so the next resume returns its value and a third
            // resume throws.
            0 -> {
                label = 1
                // A failed result rethrows here, so block never runs.
                result.getOrThrow()
                block.invoke(receiver, this)
            }

            1 -> {
                label = 2
                result.getOrThrow()
            }

            else -> throw IllegalStateException("This coroutine had already completed")
        }
}
