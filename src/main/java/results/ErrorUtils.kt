package results

/** Reads outcomes made by outcomes.ResultCompat. */
object ErrorUtils {
    /** The exception of a FailureResult; null for any other value, which is a success. */
    fun exceptionOrNull(outcome: Any?): Throwable? = (outcome as? FailureResult)?.exception
}
