package continuation

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Marks an interception that has been released: the block is complete, so nothing may read its
 * context or resume it.
 */
internal object CompletedContinuation : Continuation<Any?> {
    override val context: CoroutineContext
        get() = error("This continuation is already complete")

    override fun resumeWith(result: Result<Any?>) {
        error("This continuation is already complete")
    }

    override fun toString(): String = "This continuation is already complete"
}
