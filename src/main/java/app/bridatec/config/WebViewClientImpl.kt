package app.bridatec.config

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.fh.lib_androidchatwootweb.BridatecActivity

/**
 * The chat screen's WebViewClient. kind 1 serves the chat page: an attachment link is taken over
 * by BridatecActivity.handleAttachmentLink and any other link loads as usual; a main-frame load
 * failure is reported as a failure of the current load. kind 0 serves the temporary WebView of a
 * popup window (MultiModeWebChromeClient mode 3): the popup's http(s) address is saved as an
 * attachment, through handleAttachmentLink when it is an attachment link and saveAttachment
 * otherwise, and never loaded.
 */
internal class WebViewClientImpl(
    private val activity: BridatecActivity,
    private val kind: Int
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        val userAgent = view.settings.userAgentString
        return when (kind) {
            0 -> {
                if (request.url.scheme != "http" && request.url.scheme != "https") {
                    return false
                }
                if (!BridatecActivity.handleAttachmentLink(activity, url, userAgent)) {
                    activity.saveAttachment(url, userAgent, null, null)
                }
                true
            }

            else -> BridatecActivity.handleAttachmentLink(activity, url, userAgent)
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // Failures of sub-resources (the SDK script reports its own) and of popups are not the
        // page's load failing.
        if (kind == 1 && request.isForMainFrame) {
            activity.sessionToken?.let(activity::onIdentifierChanged)
        }
    }
}
