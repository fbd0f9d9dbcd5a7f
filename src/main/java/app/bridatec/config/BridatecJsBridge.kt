/*
 * Exposes three methods that page JavaScript can call. Each wraps the raw message in a
 * BridatecMessageTask and posts it to the UI thread, because JavascriptInterface calls arrive on a
 * background thread. Type 3 selects download handling, 1 selects events and 2 selects image
 * preview.
 */
package app.bridatec.config

import android.webkit.JavascriptInterface
import com.fh.lib_androidchatwootweb.BridatecActivity

internal class BridatecJsBridge(private val activity: BridatecActivity) {
    @JavascriptInterface
    fun onDownload(message: String) {
        activity.runOnUiThread(
            BridatecMessageTask(
                activity, message, 3
            )
        )
    }

    @JavascriptInterface
    fun onEvent(message: String) {
        activity.runOnUiThread(BridatecMessageTask(activity, message, 1))
    }

    @JavascriptInterface
    fun onImagePreview(message: String) {
        activity.runOnUiThread(
            BridatecMessageTask(
                activity, message, 2
            )
        )
    }
}
