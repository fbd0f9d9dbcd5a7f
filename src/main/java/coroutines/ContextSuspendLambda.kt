package coroutines

import continuation.InterceptedContinuation
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Runs [block] once with [receiver] under the given context, then hands back the resumed value.
 */
internal class ContextSuspendLambda(
    completion: Continuation<Any?>?,
    context: CoroutineContext?,
    val block: Function2<Any?, Continuation<Any?>, Any?>,
    val receiver: Continuation<Any?>
) : InterceptedContinuation(completion, context) {
    // 0: not started, 1: block invoked, 2: completed
    var label = 0

    /**
     * This works like the receiver variant, but context and interception come from the passed
     * context. A null context makes any read of context throw.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                label = 1
                result.getOrThrow()
                block.invoke(receiver, this)
            }

            // The second resume returns its value unchanged as the final result.
            1 -> {
                label = 2
                result.getOrThrow()
            }

            else -> throw IllegalStateException("This coroutine had already completed")
        }
}
