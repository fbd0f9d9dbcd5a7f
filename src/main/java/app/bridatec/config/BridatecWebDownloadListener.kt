/*
 * A download listener bound to one WebView: it hands the download to saveAttachment and then
 * destroys that WebView, so the WebView must not be used after a download starts.
 */
package app.bridatec.config

import android.webkit.DownloadListener
import android.webkit.WebView
import com.fh.lib_androidchatwootweb.BridatecActivity

/**
 * 内部工具类：处理 WebView 下载事件，随后销毁该 WebView
 */
internal class BridatecWebDownloadListener(
    private val activity: BridatecActivity, private val webView: WebView
) : DownloadListener {
    override fun onDownloadStart(
        url: String?, userAgent: String?, contentDisposition: String?,
        mimeType: String?, contentLength: Long
    ) {
        activity.saveAttachment(url, userAgent, contentDisposition, mimeType)
        webView.destroy()
    }
}
