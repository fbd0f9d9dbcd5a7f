/*
 * Tests how BridatecActivity builds and loads the chat page. The top-level helpers are shared with
 * the attachments test: openChat calls customer_service "open" on a MainActivity and sets up the
 * activity it started, and event sends the bridge's onEvent with a state and a load identifier.
 * The tests cover escaping of user values in the page, an identifier hash fetched once from
 * IdentifierHashServer and then cached, and the ready, error and timeout cycle keyed by
 * sessionToken, with its error views.
 */
package com.fh.lib_androidchatwootweb

import android.os.Looper.getMainLooper
import android.view.View.*
import app.bridatec.config.BridatecJsBridge
import com.selvarix.mengman.DartSide
import com.selvarix.mengman.await
import com.selvarix.mengman.MainActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import stubserver.IdentifierHashServer
import java.time.Duration

/**
 * Advances the main looper's clock by ms and runs the delayed work that falls due, which drives
 * the retry and timeout timers below.
 */
fun idle(ms: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Opens the chat as the Dart side does: customer_service "open", then the started BridatecActivity. */
fun openChat(extra: Map<String, Any?> = emptyMap()) = chatController(extra).get()

fun chatController(extra: Map<String, Any?>): ActivityController<BridatecActivity> {
    val main = buildActivity(MainActivity::class.java).create().get()
    // The token is padded with spaces, and the page carries it trimmed. With
    // timeoutIntervalSeconds 0, the tests below see a load time out after 30 seconds; apiBaseUrl
    // points at port 9 unless a test overrides it.
    val args = mapOf("websiteToken" to " tok ", "baseUrl" to "https://chat.test/", "projectName" to "proj",
        "showNavigationBar" to true, "backgroundColor" to -1, "timeoutIntervalSeconds" to 0, "locale" to "",
        "apiBaseUrl" to "http://127.0.0.1:9") + extra
    // open answers success with a null result.
    assertNull(DartSide(main).call("com.selvarix.mengman/customer_service", "open", args).result)
    return buildActivity(BridatecActivity::class.java, shadowOf(main).nextStartedActivity).setup()
}

internal val BridatecActivity.bridge get() = shadowOf(webView).getJavascriptInterface("BridatecAndroid") as BridatecJsBridge
val BridatecActivity.page get() = shadowOf(webView).lastLoadDataWithBaseURL
/**
 * token defaults to the current sessionToken, so events of the current load are accepted; passing
 * an older token sends a stale event.
 */
fun BridatecActivity.event(state: String, token: String? = sessionToken) =
    bridge.onEvent("""{"state":"$state","loadIdentifier":"$token"}""")

@RunWith(RobolectricTestRunner::class)
class BridatecChatLoadTest {
    private val server = IdentifierHashServer(mapOf("proj" to "s3cret")).start()
    // The identifier is padded and has dashes, and the page expects it trimmed and without them.
    // userName and one attribute key and value contain quotes or closing tags to check escaping.
    private val user = mapOf("apiBaseUrl" to server.baseUrl + "/", "userIdentifier" to " 123e4567-e89b-12d3-a456-426614174000 ",
        "userName" to "A\"</b>", "customAttributes" to mapOf("k\"" to "v</script>", "n" to 1.5, "z" to null))

    @After
    fun stop() = server.stop()

    @Test
    fun pageLoadsEscapedWithFetchedThenCachedHash() {
        val chat = openChat(user)
        // The window's decor view gets a top padding of 40; styleOutlivesARecreatedChat checks the
        // same value after recreation.
        assertEquals(40, chat.window.decorView.paddingTop)
        await { chat.page != null }
        val id = "123e4567e89b12d3a456426614174000"
        // The hash the server computes for project proj and the dashless id.
        val hash = "var identifierHash = \"${server.hashFor("proj", id)}\""
        assertEquals("https://chat.test", chat.page.baseUrl)
        // Quotes are backslash-escaped and "</" becomes "<\/" inside the script; numbers and null
        // stay as JSON. The baseUrl has lost its trailing slash.
        for (s in listOf(""""k\"": "v<\/script>"""", """"n": 1.5""", """"z": null""", """userName = "A\"<\/b>"""",
            "identifier = \"$id\"", hash, "websiteToken: \"tok\"", "notifyNative(\"ready\", \"${chat.sessionToken}\")"))
            assertTrue(s, s in chat.page.data)
        // A second open reuses the stored hash: the server counted a single request.
        assertTrue(hash in openChat(user).page.data)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun hashArrivingAfterCloseLoadsNothing() {
        val late = IdentifierHashServer(mapOf("proj" to "s3cret"))
        // The activity is destroyed before the server starts, so the hash can only arrive after
        // close.
        val chat = chatController(user + ("apiBaseUrl" to late.baseUrl)).destroy().get()
        late.start()
        // The hash is still stored in the preferences. The sleep and idle give any posted load the
        // chance to run, and no page may be loaded.
        await { chat.getSharedPreferences("bridatec_identifier_hash", 0).all.isNotEmpty() }
        Thread.sleep(100)
        idle()
        late.stop()
        assertNull(chat.page)
    }

    @Test
    fun failedHashFetchRetries() {
        // The server only knows proj, so the fetch for "other" fails; a retry is scheduled and no
        // page is loaded.
        val chat = openChat(user + ("projectName" to "other"))
        await { chat.retryTask != null }
        assertNull(chat.page)
    }

    @Test
    fun readyOfCurrentLoadShowsPageAndStaleEventsChangeNothing() {
        val chat = openChat()
        val first = chat.sessionToken
        // An error event reloads within 800 ms under a new token.
        chat.event("error")
        idle(800)
        assertNotEquals(first, chat.sessionToken)
        // A ready event carrying the old token leaves the web view invisible.
        chat.event("ready", first)
        assertEquals(INVISIBLE, chat.webView.visibility)
        chat.event("ready")
        assertEquals(VISIBLE, chat.webView.visibility)
        assertEquals(GONE, chat.progressBar.visibility)
        // After the current ready, the 30-second timeout no longer shows the error.
        idle(31_000)
        assertEquals(GONE, chat.errorContainer.visibility)
    }

    @Test
    fun threeTimeoutsRetryThenErrorWhoseRetryLoadsAgain() {
        val chat = openChat()
        val tokens = HashSet<String?>()
        // Each of three 30-second timeouts hides nothing and reloads within 800 ms, with a fresh
        // token written into the page.
        repeat(3) {
            tokens += chat.sessionToken
            idle(30_000)
            assertEquals(GONE, chat.errorContainer.visibility)
            idle(800)
            assertTrue(chat.sessionToken!! in chat.page.data)
        }
        tokens += chat.sessionToken
        // Four distinct tokens: the first load plus three retries.
        assertEquals(4, tokens.size)
        // The fourth timeout shows the error with a retry button instead of retrying.
        idle(30_000)
        assertEquals(VISIBLE, chat.errorContainer.visibility)
        assertEquals("加载失败", chat.errorTitleView.text)
        assertEquals("客服加载失败，请稍后重试。", chat.errorMessageView.text)
        assertEquals(VISIBLE, chat.retryButton.visibility)
        // Retry loads under yet another token. Its timeout shows the error directly, without the
        // three automatic retries.
        chat.retryButton.performClick()
        assertEquals(VISIBLE, chat.progressBar.visibility)
        assertTrue(chat.sessionToken !in tokens && chat.sessionToken!! in chat.page.data)
        idle(30_000)
        assertEquals(VISIBLE, chat.errorContainer.visibility)
    }

    @Test
    fun blankTokenShowsInvalidTokenWithoutRetry() {
        // A token that is blank after trimming shows the message from texts, with no retry button
        // and no page.
        val chat = openChat(mapOf("websiteToken" to " ", "texts" to mapOf("invalidWebsiteTokenMessage" to "bad")))
        assertEquals("bad", chat.errorMessageView.text)
        assertEquals(GONE, chat.retryButton.visibility)
        assertNull(chat.page)
        chat.closeButton.performClick()
        assertTrue(chat.isFinishing)
    }

    @Test
    fun styleOutlivesARecreatedChat() {
        val chat = openChat()
        chat.recreate()
        idle()
        // A fresh activity built from the recreated chat's intent still gets a top padding of 40.
        assertEquals(40, buildActivity(BridatecActivity::class.java, chat.intent).setup().get().window.decorView.paddingTop)
    }

    @Test
    fun closedFinishes() {
        val chat = openChat()
        chat.event("closed")
        assertTrue(chat.isFinishing)
    }
}
