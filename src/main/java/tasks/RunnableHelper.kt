package tasks

import bridatec.RetryState
import com.fh.lib_androidchatwootweb.BridatecActivity
import java.util.UUID

/**
 * Kind 29: the chat screen's automatic retry, posted by onIdentifierChanged. It starts a new
 * attempt of the same retry sequence: a fresh load token (so events of the failed attempt are
 * dropped), the loading view, and the identifier hash and page again. The retry state and the
 * retry count are kept, so the 3-retry limit spans the sequence. It does nothing once a newer
 * setupChat call has replaced [retryState].
 */
class RunnableHelper(
    private val kind: Int,
    private val activity: BridatecActivity,
    private val retryState: RetryState
) : Runnable {
    override fun run() {
        if (activity.retryState !== retryState) {
            return
        }
        activity.retryTask = null
        val token = UUID.randomUUID().toString()
        activity.sessionToken = token
        activity.currentIdentifier = null
        activity.showLoading()
        activity.fetchIdentifierHash(token)
    }
}
