package com.lorradex.probe

import com.lorradex.model.HeaderEntry
import java.io.IOException

/**
 * Sends HEAD requests.
 */
interface ProbeClient {
    /** Sends a HEAD request to [url] with [headers]; fails with [IOException] when it cannot. */
    @Throws(IOException::class)
    fun sendHead(url: String, headers: List<HeaderEntry>?): ProbeResponse
}
