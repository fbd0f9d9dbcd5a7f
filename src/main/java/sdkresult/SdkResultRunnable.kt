package sdkresult

import android.app.Activity
import sdkweb.WebViewHost

/**
 * Ends the SDK page once it reports its result: the host activity finishes with RESULT_OK.
 * [kind] is 10, the SDK result.
 */
class SdkResultRunnable(val host: WebViewHost, val kind: Int) : Runnable {
    override fun run() {
        host.activity.setResult(Activity.RESULT_OK)
        host.activity.finish()
    }
}
