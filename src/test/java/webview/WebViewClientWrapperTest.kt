/*
 * Checks that WebViewClientWrapper forwards seven WebViewClient callbacks to Dart over the pigeon
 * channels, but only after the wrapper is registered in the InstanceManager. On the Dart side of a
 * DartExecutor, each channel handler records the method name and decoded arguments, then replies
 * with a one-element list holding null. Before registration, every callback is dropped and logged
 * under PigeonLogger.
 */
package webview

import android.net.http.*
import android.os.Message
import android.webkit.*
import bytes.JsonMethodCodec
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebViewClientWrapperTest {
    @Test
    fun forwardsEventsOnlyForRegisteredWrapper() {
        // The executor's dartSide serves as the receiving end of the messages the wrapper sends.
        val dart = DartExecutor()
        val im = InstanceManager()
        val x = WebViewClientWrapper(WebViewClientApi(PigeonRegistrar(dart, im)))
        val v = WebView(getApplication())
        val r = req("http://127.0.0.1/a/next")
        val got = mutableListOf<List<Any?>>()
        val names = listOf("onFormResubmission", "onReceivedSslError", "onReceivedRequestError", "onReceivedHttpError",
            "requestLoading", "onReceivedLoginRequest", "onReceivedHttpAuthRequest")
        // Sets one handler per pigeon method name; each records the name and the decoded argument
        // list.
        for (n in names) dart.dartSide.setMessageHandler("dev.flutter.pigeon.webview_flutter_android.WebViewClient.$n") { m, reply ->
            got += listOf(n, JsonMethodCodec.decodeMessage(m))
            reply.reply(JsonMethodCodec.encodeMessage(listOf(null)))
        }
        // Fires all seven callbacks in the order of names, then idles the looper so the messages
        // are delivered.
        fun fire() {
            x.onFormResubmission(v, Message.obtain(), Message.obtain())
            x.onReceivedSslError(v, SslErrorHandler(), SslError(0, null as SslCertificate?, ""))
            x.onReceivedError(v, r, object : WebResourceError() {
                override fun getErrorCode() = -2
                override fun getDescription() = "host lookup"
            })
            x.onReceivedHttpError(v, r, WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
            x.shouldOverrideUrlLoading(v, r)
            x.onReceivedLoginRequest(v, "realm", null, "args")
            x.onReceivedHttpAuthRequest(v, HttpAuthHandler(), "host", "realm")
            idle()
        }
        fire()
        assertEquals(0, got.size)
        val logs = ShadowLog.getLogsForTag("PigeonLogger")
        // While unregistered, nothing is sent and one missing-instance-error is logged per
        // callback.
        assertEquals(7, logs.count { it.msg.startsWith("missing-instance-error") })
        im.addInstance(x)
        fire()
        // Once registered, every callback arrives in order: shouldOverrideUrlLoading as
        // requestLoading and onReceivedError as onReceivedRequestError.
        assertEquals(names, got.map { it[0] })
        // The login request arrives as 0 and 1, followed by the realm, the null account and the
        // args string.
        assertEquals(listOf(0, 1, "realm", null, "args"), got[5][1])
        // Reads a key from a map-encoded argument of a recorded event; for example, event 4
        // argument 2 is the request.
        fun field(event: Int, arg: Int, key: String) = ((got[event][1] as List<*>)[arg] as Map<*, *>)[key]
        assertEquals("http://127.0.0.1/a/next", field(4, 2, "url"))
        assertEquals(true, field(4, 2, "isForMainFrame"))
        assertEquals(-2, field(2, 3, "errorCode"))
        assertEquals(404, field(3, 3, "statusCode"))
        // No new log lines appear after registration, so the count stays at the seven from the
        // first round.
        assertEquals(7, ShadowLog.getLogsForTag("PigeonLogger").size)
    }
}
