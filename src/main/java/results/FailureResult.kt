package results

import java.io.Serializable

/**
 * A failed outcome carried as a plain value: a value handed over as an outcome is a success unless
 * it is a FailureResult, whose exception tells why it failed.
 */
class FailureResult(val exception: Throwable) : Serializable
