package outcomes

import results.FailureResult

/** Builds outcomes that results.ErrorUtils reads back. */
object ResultCompat {
    /** The failed outcome for [exception]. */
    fun createFailure(exception: Throwable): Any = FailureResult(exception)
}
