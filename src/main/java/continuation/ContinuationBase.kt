package continuation

import java.io.Serializable
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * The base of the suspend blocks in this module: [resumeWith] runs [invokeSuspend] and hands the
 * outcome to [completion] unless the block suspended.
 */
abstract class ContinuationBase(
    val completion: Continuation<Any?>?
) : Continuation<Any?>, Serializable {

    /**
     * A block without its own context runs in the empty context. Intercepting subclasses override
     * this.
     */
    override val context: CoroutineContext
        get() = EmptyCoroutineContext

    /**
     * Runs the resume loop. Completions that are themselves such a base are resumed in this loop
     * rather than recursively, so a long chain does not grow the stack.
     */
    final override fun resumeWith(result: Result<Any?>) {
        var current = this
        var param = result
        while (true) {
            // A continuation without completion cannot be resumed.
            val completion = current.completion!!
            val outcome: Result<Any?> = try {
                val value = current.invokeSuspend(param)
                if (value === COROUTINE_SUSPENDED) return
                Result.success(value)
            } catch (exception: Throwable) {
                Result.failure(exception)
            }
            current.releaseIntercepted()
            if (completion is ContinuationBase) {
                current = completion
                param = outcome
            } else {
                completion.resumeWith(outcome)
                return
            }
        }
    }

    /** Runs one step of the block; returns its value or [COROUTINE_SUSPENDED]. */
    protected abstract fun invokeSuspend(result: Result<Any?>): Any?

    /** Called once the block has finished; intercepting subclasses release their wrapper here. */
    protected open fun releaseIntercepted() {
    }

    override fun toString(): String = "Continuation at ${javaClass.name}"
}
