/*
 * Checks two continuation classes that run a suspend block: ReceiverSuspendLambda and
 * ContextSuspendLambda. On the first resume, both hand the block their receiver. The block here
 * records that receiver and returns COROUTINE_SUSPENDED, so the lambda waits, and the value of the
 * next resume goes to the completion continuation. The context variant is also checked for how it
 * intercepts and releases through a ContinuationInterceptor.
 */
package coroutines

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume

@RunWith(RobolectricTestRunner::class)
class SuspendLambdaTest {
    private val results = mutableListOf<Result<Any?>>()
    private val completion = Continuation<Any?>(EmptyCoroutineContext) { results += it }
    private val receiver = Continuation<Any?>(EmptyCoroutineContext) {}
    private var got: Any? = null
    /**
     * Records the receiver it is given and suspends, so completion happens only on a later resume.
     */
    private val block: (Any?, Continuation<Any?>) -> Any? = { r, _ -> got = r; COROUTINE_SUSPENDED }

    @Test
    fun receiverLambdaRunsBlockOnceThenCompletes() {
        val lambda = ReceiverSuspendLambda(block, completion, receiver)
        lambda.resume(Unit)
        assertSame(receiver, got)
        // The lambda is suspended, so nothing has reached completion yet.
        assertTrue(results.isEmpty())
        lambda.resume("done")
        lambda.resume("again")
        assertEquals("done", results[0].getOrNull())
        // A resume after completion reports IllegalStateException to the completion instead of
        // running the block again.
        assertTrue(results[1].exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun contextLambdaInterceptsOnceAndCompletes() {
        var intercepts = 0
        var released: Continuation<*>? = null
        // Counts interceptions and wraps each continuation, so resuming the wrapper resumes the
        // original.
        val interceptor = object : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
            override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> {
                intercepts++
                return Continuation(continuation.context) { continuation.resumeWith(it) }
            }

            override fun releaseInterceptedContinuation(continuation: Continuation<*>) {
                released = continuation
            }
        }
        val lambda = ContextSuspendLambda(completion, interceptor, block, receiver)
        val wrapped = lambda.intercepted()
        // The intercepted continuation is cached, so a second call returns the same wrapper.
        assertSame(wrapped, lambda.intercepted())
        wrapped.resume(Unit)
        wrapped.resume("done")
        assertEquals(listOf(Result.success<Any?>("done")), results)
        // On completion, the wrapper is released back to the interceptor.
        assertSame(wrapped, released)
        lambda.intercepted()
        // Even after release, calling intercepted() again does not trigger a second interception.
        assertEquals(1, intercepts)
    }
}
