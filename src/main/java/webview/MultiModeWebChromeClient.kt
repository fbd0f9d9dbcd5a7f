/*
 * Routes WebView chrome events to host-specific behaviour chosen by the integer mode set at
 * construction, and casts host to the type that mode needs. Mode 0 logs console messages, shows
 * alerts in a dialog, posts prompts to a PromptRunnable and drives a progress bar. Modes 1 and 3
 * open new windows by handing a fresh WebView through the WebViewTransport, and mode 3 also runs
 * the file chooser. Mode 2 watches prompts for an SDK result marker and updates title and
 * progress, locking on the WebViewHost around prompt and title handling, while mode 4 only toggles
 * a progress bar. Callbacks a mode does not handle fall through to WebChromeClient's defaults.
 */
package webview

import android.app.AlertDialog
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.bridatec.config.BridatecWebDownloadListener
import app.bridatec.config.WebViewClientImpl
import com.fh.lib_androidchatwootweb.BridatecActivity
import com.fh.lib_androidchatwootweb.BridatecImagePreviewActivity
import io.flutter.plugins.urllauncher.WebViewActivity
import logging.Logger
import sdkresult.SdkResultRunnable
import sdkweb.WebViewHolder
import sdkweb.WebViewHost
import shared.PromptRunnable

/**
 * Each mode expects host to be one type: 0 ProgressView, 1 WebViewActivity, 2 WebViewHolder, 3
 * BridatecActivity, 4 BridatecImagePreviewActivity. A different host throws ClassCastException at
 * the cast. Other modes use the default WebChromeClient behaviour.
 */
class MultiModeWebChromeClient : WebChromeClient {
    /**
     * Fixed for the client's lifetime; every override branches on it.
     */
    val mode: Int
    /**
     * Typed loosely; each mode-specific branch casts it to the concrete host type it expects.
     */
    val host: KeyEvent.Callback

    constructor(host: KeyEvent.Callback, mode: Int) : super() {
        this.mode = mode
        this.host = host
    }

    override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String) {
        if (mode == 0) {
            Logger.log("$message -- From line $lineNumber of $sourceID")
        } else {
            super.onConsoleMessage(message, lineNumber, sourceID)
        }
    }

    /**
     * Returns true only when a new WebView has been placed in the transport and the message has
     * been sent back.
     */
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        return when (mode) {
            1 -> {
                val host = this.host as WebViewActivity
                // The child WebView uses the context of the host's existing webview and gets a
                // ChildWebViewClient built from this client and mode 1.
                val newWebView = WebView(host.webview.getContext())
                newWebView.setWebViewClient(ChildWebViewClient(this, 1))
                (resultMsg!!.obj as WebView.WebViewTransport).setWebView(newWebView)
                // Sending the message returns the new WebView to the engine, which loads the new
                // window's content into it.
                resultMsg.sendToTarget()
                true
            }
            3 -> {
                // 为新窗口创建临时 WebView，并通过 transport 交给调用方
                if (resultMsg == null) {
                    // Without a result message there is nowhere to deliver a WebView, so no window
                    // is opened.
                    false
                } else {
                    val host = this.host as BridatecActivity
                    val tempWebView = WebView(host).apply {
                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            allowFileAccess = false
                            allowContentAccess = true
                            // 禁用缩放
                            setSupportZoom(false)
                            builtInZoomControls = false
                            displayZoomControls = false
                            useWideViewPort = false
                            loadWithOverviewMode = false
                        }
                        // 不显示横向滚动条，禁用 overscroll
                        isHorizontalScrollBarEnabled = false
                        overScrollMode = View.OVER_SCROLL_NEVER
                        // New-window downloads and navigation are handled by the host's own
                        // listener and WebViewClientImpl in mode 0.
                        setDownloadListener(BridatecWebDownloadListener(host, this))
                        webViewClient = WebViewClientImpl(host, 0)
                    }
                    (resultMsg.obj as? WebView.WebViewTransport)?.let {
                        it.webView = tempWebView
                        resultMsg.sendToTarget()
                        true
                    } ?: false
                }
            }
            else -> super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        }
    }

    override fun onJsAlert(webView: WebView, url: String, message: String, jsResult: JsResult): Boolean {
        return if (mode == 0) {
            // The dialog is not cancelable, so the alert only ends through the ok button's
            // listener, which holds jsResult; returning true tells the WebView the client owns the
            // alert.
            AlertDialog.Builder((host as ProgressView).getContext()).setTitle("JavaScript Message").setMessage(message).setPositiveButton("ok", JsAlertClickListener(jsResult, 0)).apply {
                setCancelable(false)
                create()
                show()
            }
            true
        } else {
            super.onJsAlert(webView, url, message, jsResult)
        }
    }

    override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
        return when (mode) {
            0 -> {
                host as ProgressView
                // This one-element array, holding the page's default answer, is passed to the
                // runnable as a writable holder.
                val answer = arrayOf(defaultValue)
                // Posting to the host view's queue defers the prompt to the UI thread, while
                // returning true now keeps the page's prompt open until the runnable answers
                // result.
                host.post(
                    PromptRunnable(this, message, result, answer)
                )
                true
            }
            2 -> {
                host as WebViewHolder
                val webViewHost: WebViewHost = host.webViewHost
                synchronized(webViewHost) {
                    // Only prompt messages starting with "<head>" and containing
                    // "sdk_result_code:" trigger SdkResultRunnable; every prompt is cancelled
                    // either way, so the page's prompt() returns null.
                    if (message.startsWith("<head>") && message.contains("sdk_result_code:")) {
                        webViewHost.activity.runOnUiThread(SdkResultRunnable(webViewHost, 10))
                    }
                    result.cancel()
                }
                true
            }
            else -> super.onJsPrompt(view, url, message, defaultValue, result)
        }
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        when (mode) {
            0 -> {
                host as ProgressView
                host.progressBar.apply {
                    // Example: 40 makes a hidden bar visible and sets progress 40; 100 hides it
                    // with GONE.
                    if (newProgress == 100) {
                        visibility = View.GONE
                    } else {
                        if (visibility == View.GONE) {
                            visibility = View.VISIBLE
                        }
                        progress = newProgress
                    }
                }
                super.onProgressChanged(view, newProgress)
            }
            2 -> {
                host as WebViewHolder
                if (host.state.progressEnabled) {
                    // Example: 95 hides the bar with INVISIBLE so it keeps its layout space; 50
                    // shows it at 50. When progress is disabled the bar is GONE at every value.
                    if (newProgress > 90) {
                        host.progressBar.visibility = View.INVISIBLE
                    } else {
                        if (host.progressBar.visibility == View.INVISIBLE) {
                            host.progressBar.visibility = View.VISIBLE
                        }
                        host.progressBar.progress = newProgress
                    }
                } else {
                    host.progressBar.visibility = View.GONE
                }
            }
            // Only visibility changes here: below 100 the bar shows, at 100 or above it is GONE.
            4 -> (host as BridatecImagePreviewActivity).progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            else -> super.onProgressChanged(view, newProgress)
        }
    }

    override fun onReceivedTitle(view: WebView, title: String) {
        if (mode == 2) {
            host as WebViewHolder
            val webViewHost: WebViewHost = host.webViewHost
            synchronized(webViewHost) {
                // The title is skipped when it looks like a URL or is the tail of the current URL,
                // e.g. url ".../index.html" with title "index.html".
                if (!title.startsWith("http") && !host.url!!.endsWith(title)) {
                    webViewHost.titleBar.title.text = title
                }
            }
        } else {
            super.onReceivedTitle(view, title)
        }
    }

    override fun onShowFileChooser(webView: WebView, filePathCallback: android.webkit.ValueCallback<Array<android.net.Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
        return if (mode == 3) {
            if (filePathCallback == null) {
                // 无回调时不消费事件
                return false
            }
            val host = this.host as BridatecActivity
            // Any earlier pending callback is answered with null before being replaced, so a
            // previous chooser is not left waiting.
            host.fileUploadCallback?.onReceiveValue(null)
            host.fileUploadCallback = filePathCallback
            // Opens the system document picker for any MIME type, limited to openable content.
            val intent = android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(android.content.Intent.CATEGORY_OPENABLE)
                type = "*/*"
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // 仅在 FileChooserParams 为 MODE_OPEN_MULTIPLE 时允许多选
                putExtra(
                    android.content.Intent.EXTRA_ALLOW_MULTIPLE,
                    fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
                )
            }
            // Returns true, as the callback is always answered: on failure the new callback gets
            // null and is cleared.
            runCatching { host.pickFileLauncher.launch(intent) }.exceptionOrNull()?.let {
                // launcher.launch 异常时必须释放旧回调，避免 WebView 一直等待永远不会触发的回调
                host.fileUploadCallback?.onReceiveValue(null)
                host.fileUploadCallback = null
                true
            } ?: true
        } else {
            // Modes other than 3 fall back to the default chooser behaviour.
            super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }
    }
}
