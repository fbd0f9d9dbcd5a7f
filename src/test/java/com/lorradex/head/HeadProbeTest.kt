/*
 * Tests HeadProbe.sendHead against a local server that echoes the request method and the X-Name
 * header back in X-Got. The probe uses the client set in HttpClientProvider; with feature flag
 * 2097152 enabled, a non-ASCII header value is sent percent-encoded as UTF-8. Without a client it
 * throws IOException. tearDown clears both the provider and the flag so later tests start without
 * them.
 */
package com.lorradex.head

import com.lorradex.client.HttpClientProvider
import com.lorradex.model.HeaderEntry
import com.lorradex.util.FeatureFlags
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class HeadProbeTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") {
            it.responseHeaders.add("X-Got", it.requestMethod + " " + it.requestHeaders.getFirst("X-Name"))
            // A length of -1 sends no body, as a HEAD reply needs.
            it.sendResponseHeaders(200, -1)
            it.close()
        }
        start()
    }

    private val url = "http://127.0.0.1:${server.address.port}/"

    @After
    fun tearDown() {
        server.stop(0)
        HttpClientProvider.set(null)
        FeatureFlags.setEnabled(2097152, false)
    }

    @Test
    fun sendsHeadWithEncodedValueAndReadsClosedResponse() {
        HttpClientProvider.set(OkHttpClient())
        FeatureFlags.setEnabled(2097152, true)
        val probe = HeadProbe().sendHead(url, listOf(HeaderEntry("X-Name", "Zoë")))
        assertEquals(200, probe.code())
        // ë is sent as its UTF-8 bytes %C3%AB, and the lowercase header name still finds X-Got.
        assertEquals("HEAD Zo%C3%AB", probe.header("x-got"))
        probe.close()
    }

    @Test
    fun noClientIsIOException() {
        assertThrows(IOException::class.java) { HeadProbe().sendHead(url, null) }
    }
}
