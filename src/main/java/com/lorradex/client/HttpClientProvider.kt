package com.lorradex.client

import okhttp3.OkHttpClient

/**
 * Holds the shared [OkHttpClient] the probes send through. There is none until one is set.
 */
object HttpClientProvider {
    @Volatile
    private var client: OkHttpClient? = null

    /** The shared client, or null when none is set. */
    @JvmStatic
    fun get(): OkHttpClient? = client

    /** Sets (or, with null, clears) the shared client. */
    @JvmStatic
    fun set(client: OkHttpClient?) {
        this.client = client
    }
}
