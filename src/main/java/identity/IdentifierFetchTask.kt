package identity

import android.content.Context
import app.bridatec.util.BridatecHelper
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Asks the app's API for the identifier hash: POST {apiBaseUrl}/identifier_hash with the JSON body
 * {"identifier": ..., "projectName": ...}; a 2xx answer carries {"identifierHash": ...}. Runs on
 * its own thread. A hash received is stored through BridatecHelper under the same values the
 * cache lookup uses, then handed to [callback]; every failure (network, timeout, non-2xx, no hash)
 * reaches the callback as a failed Result.
 */
class IdentifierFetchTask(
    private val callback: (Result<String>) -> Unit,
    private val identifier: String,
    private val projectName: String,
    private val timeoutSeconds: Long,
    private val apiBaseUrl: String,
    private val context: Context
) : Runnable {
    override fun run() {
        val result = runCatching {
            val connection = (URL("$apiBaseUrl/identifier_hash").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // The timeout applies to connecting and to reading alike.
                connectTimeout = (timeoutSeconds * 1000).toInt()
                readTimeout = (timeoutSeconds * 1000).toInt()
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            try {
                val body = JSONObject()
                    .put("identifier", identifier)
                    .put("projectName", projectName)
                    .toString()
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val responseCode = connection.responseCode
                if (responseCode !in 200..299) {
                    error("Identifier hash request failed with HTTP $responseCode")
                }
                val answer = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                val hash = JSONObject(answer).optString("identifierHash")
                if (hash.isBlank()) {
                    error("Identifier hash missing in the answer")
                }
                hash
            } finally {
                connection.disconnect()
            }
        }
        result.onSuccess {
            BridatecHelper.storeIdentifierHash(context, identifier, projectName, apiBaseUrl, it)
        }
        callback(result)
    }
}
