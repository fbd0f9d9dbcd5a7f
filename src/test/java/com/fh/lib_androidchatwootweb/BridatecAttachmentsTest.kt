/*
 * Tests the chat activity's attachment handling against a local HttpServer. A download started
 * through the JS bridge waits for a place picked with the create-document picker, and is then
 * fetched with the web view's user agent and cookie. Attachment links are taken over from the web
 * view, the file chooser's result reaches the page's callback, and the image preview activity
 * opens and closes. pick answers the pending activity-for-result with the Uri of a cache file,
 * which the tests read back.
 */
package com.fh.lib_androidchatwootweb

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.view.View.GONE
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.widget.ImageButton
import com.selvarix.mengman.await
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class BridatecAttachmentsTest {
    /** parseResult needs the WebView provider, which Robolectric lacks: it finds nothing here. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class NoParse {
        companion object {
            /**
             * With parseResult answering null, the Uri the page receives can only come from the
             * result intent's data.
             */
            @JvmStatic @Implementation
            fun parseResult(code: Int, data: Intent?): Array<Uri>? = null
        }
    }

    private val sent = ArrayList<String?>()
    /**
     * Port 0 picks a free port. The server lives for one test instance and is stopped in stop().
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The percent-encoded path arrives decoded as "50% a.txt". Its 302 to /f makes the
        // download follow a redirect before the body "hi" can be written.
        createContext("/") { x ->
            when (x.requestURI.path) {
                "/r/50% a.txt" -> x.responseHeaders.add("Location", "/f").also { x.sendResponseHeaders(302, -1) }
                "/f" -> {
                    // Records the headers of the real fetch for the last assertion of
                    // downloadIsWrittenToThePickedPlace.
                    sent += listOf(x.requestHeaders.getFirst("User-Agent"), x.requestHeaders.getFirst("Cookie"))
                    x.sendResponseHeaders(200, 2)
                    x.responseBody.write("hi".toByteArray())
                }
                else -> x.sendResponseHeaders(404, -1)
            }
            x.close()
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"
    private val chat = openChat()
    /**
     * The target file sits in the chat's cache dir, and pick hands its file Uri back as the chosen
     * place.
     */
    private val file = File(chat.cacheDir, "out")

    @After
    fun stop() = server.stop(0)

    private fun pick(code: Int = RESULT_OK) = shadowOf(chat).run {
        receiveResult(nextStartedActivityForResult.intent, code, Intent().setData(Uri.fromFile(file)))
    }

    private fun toastAfterDownload(): String {
        // Polls until the latest toast no longer starts with 开始, then returns whichever toast
        // replaced it.
        await { !getTextOfLatestToast().startsWith("开始") }
        return getTextOfLatestToast()
    }

    @Test
    fun downloadIsWrittenToThePickedPlace() {
        CookieManager.getInstance().setCookie(url, "s=1")
        chat.bridge.onDownload("""{"url":"$url/r/50%25%20a.txt"}""")
        // A second download while the first still waits for a place is refused with a toast. The
        // picker's title is the first URL's last segment, decoded.
        chat.bridge.onDownload("""{"url":"$url/b.txt"}""")
        assertEquals("已有文件正在等待保存", getTextOfLatestToast())
        assertEquals("50% a.txt", shadowOf(chat).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE))
        pick()
        assertEquals("附件已保存：50% a.txt", toastAfterDownload())
        assertEquals("hi", file.readText())
        // The fetch sent the web view's user agent and the cookie set for the server's URL.
        assertEquals(listOf(chat.webView.settings.userAgentString, "s=1"), sent)
    }

    @Test
    fun cancelledPickerDropsTheSaveAndAFailedDownloadToasts() {
        chat.bridge.onDownload("""{"url":"$url/x.txt"}""")
        // Cancelling drops the pending save, so the next onDownload can start again. The server
        // answers /x.txt with 404, so that save ends in the failure toast.
        pick(RESULT_CANCELED)
        chat.bridge.onDownload("""{"url":"$url/x.txt"}""")
        pick()
        assertEquals("附件下载失败，请稍后重试", toastAfterDownload())
    }

    @Test
    fun attachmentLinkIsTakenOverAndAnotherLinkIsNot() {
        val client = shadowOf(chat.webView).webViewClient
        // A proxy WebResourceRequest whose every method returns the parsed Uri.
        fun load(u: String) = client.shouldOverrideUrlLoading(chat.webView, Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(u) } as WebResourceRequest)
        assertFalse(load("https://h/page.html"))
        assertNull(chat.pendingDownload)
        // A path under /rails/active_storage/blobs/ is claimed (true) and opens the
        // create-document picker; an ordinary page is not claimed and leaves no pending download.
        assertTrue(load("https://h/rails/active_storage/blobs/x.png"))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(chat).nextStartedActivityForResult.intent.action)
    }

    @Test
    @Config(shadows = [NoParse::class])
    fun fileChooserResultReachesThePage() {
        val got = ArrayList<Array<Uri>?>()
        // With checkActivities(true), nothing resolves the chooser intent. The callback then gets
        // null at once, and onShowFileChooser still returns true.
        shadowOf(chat.application).checkActivities(true)
        assertTrue(shadowOf(chat.webView).webChromeClient.onShowFileChooser(chat.webView, ValueCallback { got += it }, null))
        assertEquals(listOf(null), got)
        shadowOf(chat.application).checkActivities(false)
        assertTrue(shadowOf(chat.webView).webChromeClient.onShowFileChooser(chat.webView, ValueCallback { got += it }, null))
        pick()
        assertEquals(listOf(Uri.fromFile(file)), got.last()!!.toList())
        // The callback is cleared after delivery.
        assertNull(chat.fileUploadCallback)
    }

    @Test
    fun imagePreviewLoadsTheImageAndClosesFromItsToolbar() {
        // The address holds a quote. The base URL keeps it raw, while the img tag must carry it
        // HTML-escaped as &quot;.
        chat.bridge.onImagePreview("""{"url":"https://h/a\"b.png"}""")
        val preview = buildActivity(BridatecImagePreviewActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        val web = shadowOf(preview.previewWebView)
        assertEquals("https://h/a\"b.png", web.lastLoadDataWithBaseURL.baseUrl)
        assertTrue("<img src=\"https://h/a&quot;b.png\"" in web.lastLoadDataWithBaseURL.data)
        assertEquals("图片预览", preview.toolbar.title)
        // Progress 100 hides the progress bar.
        web.webChromeClient.onProgressChanged(preview.previewWebView, 100)
        assertEquals(GONE, preview.progressBar.visibility)
        val bar = preview.toolbar
        (0 until bar.childCount).map(bar::getChildAt).first { it is ImageButton }.performClick()
        assertTrue(preview.isFinishing)
    }

    @Test
    fun previewWithoutAddressToastsAndCloses() {
        // Started without an intent carrying an address.
        val preview = buildActivity(BridatecImagePreviewActivity::class.java).create().get()
        assertEquals("图片地址无效", getTextOfLatestToast())
        assertTrue(preview.isFinishing)
    }
}
