/*
 * Base for two-argument suspend lambdas: arity is fixed at 2, and toString uses the lambda
 * rendering only when no completion is attached.
 */
package continuation

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

internal abstract class ArityTwoLambda(completion: Continuation<Any?>?) :
    ContinuationBase(completion), FunctionBase<Any?> {

    override val arity: Int = 2

    override fun toString(): String =
        if (completion == null) Reflection.renderLambdaToString(this) else super.toString()
}
