package sdkweb

import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import webview.MultiModeWebChromeClient

/**
 * Holds an SDK page for [webViewHost]: its web view, whose chrome client is mode 2, and the
 * progress bar along its top.
 */
class WebViewHolder(val webViewHost: WebViewHost) : FrameLayout(webViewHost.activity) {
    /** The page's options: [progressEnabled] lets the progress bar show while the page loads. */
    class State(var progressEnabled: Boolean = true)

    val state = State()
    val webView = WebView(context)
    val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)

    /** The address of the page shown, null before one loads. */
    val url: String?
        get() = webView.url

    init {
        webView.webChromeClient = MultiModeWebChromeClient(this, 2)
        addView(webView, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(progressBar, LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
    }
}
