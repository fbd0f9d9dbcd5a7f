package callbacks

import channels.PigeonLogger
import pigeon.ChannelError

/**
 * The callback of a call to the Dart side that answers nothing: success is dropped, a failure is
 * logged. [kind] is the callers' number for it (9, a plain void reply).
 */
class VoidReply(val kind: Int) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        val error = result.exceptionOrNull() ?: return
        if (error is ChannelError) {
            PigeonLogger.error(error.code, error.message, error.details)
        } else {
            PigeonLogger.error(error.javaClass.name, error.message, null)
        }
    }
}
