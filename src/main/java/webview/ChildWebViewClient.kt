package webview

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.flutter.plugins.urllauncher.WebViewActivity

/**
 * The client of a page's new window in mode 1: the address the window asks for opens in the host
 * WebViewActivity's own web view instead. [kind] is 1, the mode.
 */
class ChildWebViewClient(val chromeClient: MultiModeWebChromeClient, val kind: Int) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        (chromeClient.host as WebViewActivity).webview.loadUrl(request.url.toString())
        return true
    }
}
