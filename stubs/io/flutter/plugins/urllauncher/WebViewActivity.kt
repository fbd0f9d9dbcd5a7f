// Stand-in for the url_launcher plugin's WebViewActivity (Flutter plugins are not served on Maven
// Central): an activity whose own web view, its content, shows the address of its "url" extra; a
// page's new window is handled by MultiModeWebChromeClient mode 1.
package io.flutter.plugins.urllauncher

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import webview.MultiModeWebChromeClient

class WebViewActivity : Activity() {
    lateinit var webview: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webview = WebView(this)
        // New windows reach the chrome client's onCreateWindow only with this set.
        webview.settings.setSupportMultipleWindows(true)
        webview.webChromeClient = MultiModeWebChromeClient(this, 1)
        setContentView(webview)
        intent.getStringExtra("url")?.let { webview.loadUrl(it) }
    }
}
