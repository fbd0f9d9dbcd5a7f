package com.lorradex.probe

/**
 * The answer to a HEAD request: its status code and headers.
 */
interface ProbeResponse {
    fun code(): Int

    /** The last value of the header [name], or null when the answer has none. */
    fun header(name: String): String?

    fun close()
}
