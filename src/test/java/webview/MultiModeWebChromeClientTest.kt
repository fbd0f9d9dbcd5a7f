/*
 * Tests the WebChromeClient set on three kinds of web view host: ProgressView, the url launcher's
 * WebViewActivity, and WebViewHolder over WebViewHost. In mode 0 the client drives a progress bar
 * and answers JS alerts and prompts with dialogs. In mode 1 it loads child-window navigations in
 * the activity's own web view. In mode 2 it sets the title bar and finishes the activity on a
 * result prompt. The top-level req() and idle() helpers are also used by WebViewClientWrapperTest.
 */
package webview

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.net.Uri
import android.os.*
import android.view.View.*
import android.webkit.*
import android.widget.EditText
import io.flutter.plugins.urllauncher.WebViewActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import sdkweb.*
import java.lang.reflect.Proxy

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Builds a WebResourceRequest from a dynamic proxy: the URL is parsed from the string, the method
 * is GET, headers are empty, and every other getter, such as isForMainFrame, returns true.
 */
fun req(url: String) = Proxy.newProxyInstance(WebResourceRequest::class.java.classLoader,
    arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
        when (m.name) { "getUrl" -> Uri.parse(url); "getMethod" -> "GET"; "getRequestHeaders" -> emptyMap<String, String>(); else -> true }
    } as WebResourceRequest

@RunWith(RobolectricTestRunner::class)
class MultiModeWebChromeClientTest {
    private val done = mutableListOf<JsResult>()
    /**
     * Each JsResult reports here once it is confirmed or cancelled.
     */
    private val rr = JsResult.ResultReceiver { done += it }

    /**
     * Confirms the latest dialog and runs the main looper so that its result is delivered.
     */
    private fun click() = getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick().also { idle() }

    @Test
    fun mode0ProgressAlertAndPrompt() {
        val a = buildActivity(Activity::class.java).setup().get()
        val p = ProgressView(a).also { a.setContentView(it) }
        val w = p.webView
        val c = w.webChromeClient!!
        c.onProgressChanged(w, 100)
        // Progress 100 hides the bar; a lower value shows it with that progress.
        assertEquals(GONE, p.progressBar.visibility)
        c.onProgressChanged(w, 50)
        assertEquals(VISIBLE, p.progressBar.visibility)
        assertEquals(50, p.progressBar.progress)
        assertTrue(c.onJsAlert(w, "u", "hi", JsResult(rr)))
        click()
        assertTrue(c.onJsPrompt(w, "u", "name?", "An", JsPromptResult(rr)))
        // The prompt dialog's view is an EditText prefilled with the default value, so appending n
        // gives Ann.
        idle()
        (shadowOf(getLatestAlertDialog()).view as EditText).append("n")
        click()
        assertEquals(listOf(true, true), done.map { it.result })
        assertEquals("Ann", (done[1] as JsPromptResult).stringResult)
    }

    @Test
    fun mode1ChildWindowLoadsInActivityWebView() {
        val w = buildActivity(WebViewActivity::class.java).setup().get().webview
        val t = w.WebViewTransport()
        // onCreateWindow fills the transport with a new web view and returns true.
        assertTrue(w.webChromeClient!!.onCreateWindow(w, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, t)))
        // The child view does not load the URL itself; the load goes to the activity's web view
        // instead.
        assertTrue(t.webView.webViewClient.shouldOverrideUrlLoading(t.webView, req("http://127.0.0.1/n")))
        assertEquals("http://127.0.0.1/n", shadowOf(w).lastLoadedUrl)
    }

    @Test
    fun mode2TitlesAndSdkResultPrompt() {
        val a = buildActivity(Activity::class.java).setup().get()
        val h = WebViewHolder(WebViewHost(a))
        val w = h.webView
        w.loadUrl("http://127.0.0.1/a/index.html")
        val c = w.webChromeClient!!
        // Only Shop reaches the title bar; the URL-like title and the page's file name do not
        // replace it.
        for (s in listOf("Shop", "http://x", "index.html")) c.onReceivedTitle(w, s)
        assertEquals("Shop", h.webViewHost.titleBar.title.text.toString())
        val p = List(2) { JsPromptResult(rr) }
        c.onJsPrompt(w, "u", "sdk_result_code:0", "", p[0])
        // A plain sdk_result_code message leaves the activity running; the same code after a
        // <head> prefix finishes it with RESULT_OK.
        assertFalse(a.isFinishing)
        c.onJsPrompt(w, "u", "<head>x sdk_result_code:0", "", p[1])
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // Both prompts are cancelled, whether or not they ended the activity.
        assertTrue(p.all { shadowOf(it).wasCancelled() })
    }
}
