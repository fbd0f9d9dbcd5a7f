/*
 * Each WebView download callback goes to the activity's saveAttachment with the URL, user agent,
 * content disposition and MIME type; contentLength is not passed on.
 */
package app.bridatec.config

import android.webkit.DownloadListener
import com.fh.lib_androidchatwootweb.BridatecActivity

/**
 * 内部工具类：将 WebView 下载事件转交给附件保存
 */
internal class BridatecDownloadListener(private val activity: BridatecActivity) : DownloadListener {
    override fun onDownloadStart(
        url: String?, userAgent: String?, contentDisposition: String?,
        mimetype: String?, contentLength: Long
    ) {
        activity.saveAttachment(url, userAgent, contentDisposition, mimetype)
    }
}
