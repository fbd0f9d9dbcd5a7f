package com.lorradex.head

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import com.lorradex.client.HttpClientProvider
import com.lorradex.model.HeaderEntry
import com.lorradex.os.ClassMarker
import com.lorradex.probe.ProbeClient
import com.lorradex.probe.ProbeResponse
import com.lorradex.util.FeatureFlags
import com.lorradex.util.HeaderValueEncoder

import java.io.IOException

@ClassMarker(values = [0, 1, 228, 48])
class HeadProbe : ProbeClient {
   override fun sendHead(url: String, headers: List<HeaderEntry>?): ProbeResponse {
      // Fails with IOException when no shared client is available. No request is built.
      val client: OkHttpClient = HttpClientProvider.get() ?: throw IOException("can't get httpClient")
      val requestBuilder: Request.Builder = Request.Builder()
      requestBuilder.url(url)
      requestBuilder.method("HEAD", null)
      // A null or empty header list sends the HEAD request with no extra headers.
      if (headers != null && headers.isNotEmpty()) {
         for (entry in headers) {
            val name = entry.name()
            // The value is encoded before validation, so addHeader checks the encoded form.
            val encodedValue = HeaderValueEncoder.encode(entry.value())
            requestBuilder.addHeader(name, encodedValue)
         }

      }

      val request: Request = requestBuilder.build()
      val call: Call = client.newCall(request)
      val response: Response = call.execute()
      // With this flag set the response is closed before return. A HEAD reply carries no body, and
      // the returned object reads only its status code and headers.
      if (FeatureFlags.isEnabled(2097152)) {
         response.close()
      }
      return object : ProbeResponse {
         override fun code(): Int {
            return response.code
         }

         override fun close() {
            // Closing the probe cancels the call unless it is already canceled. It does not close
            // the response.
            if (!call.isCanceled()) {
               call.cancel()
            }

         }

         override fun header(name: String): String? {
            return response.header(name)
         }
      }
   }
}
