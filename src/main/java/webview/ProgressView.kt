package webview

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

/** A web page with a progress bar along its top; the page's chrome client is mode 0. */
class ProgressView(context: Context) : FrameLayout(context) {
    val webView = WebView(context)
    val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)

    init {
        webView.webChromeClient = MultiModeWebChromeClient(this, 0)
        addView(webView, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(progressBar, LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
    }
}
