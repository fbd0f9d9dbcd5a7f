package streams

import java.io.Closeable

object CloseHelper {
    /**
     * Closes [closeable] (null is skipped). With no [cause] a failing close throws; with a cause the
     * close failure is added to it as suppressed, so the cause is the one that propagates.
     */
    fun closeFinally(closeable: Closeable?, cause: Throwable?) {
        when {
            closeable == null -> {}
            cause == null -> closeable.close()
            else -> try {
                closeable.close()
            } catch (closeException: Throwable) {
                cause.addSuppressed(closeException)
            }
        }
    }
}
