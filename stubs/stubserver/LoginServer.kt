// Stand-in for the app's login server (the endpoint WXEntryActivity posts the WeChat code to, which
// no registry serves). It runs on loopback and issues the token for real: the lowercase hex
// HMAC-SHA256 of the code, keyed with the secret it is given.
//
// Endpoint: POST /api/v1/auth/wechat/app/login with header X-App-Code and the JSON body
// {"code", "ad_slot_id"?, "sensors_id"}. Answers 200 {"token": ..., "sensors_id": ...}; 400 for a
// request missing the code or sensors_id (the ad slot may be absent); 500 while `failing` is set. The code's endpoint address stays: set
// LoginReporter.client = server.client(), whose interceptor sends every request here.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import org.json.JSONObject

class LoginServer(private val secret: String) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The JSON bodies of the requests received, oldest first. */
    val requests: MutableList<JSONObject> = CopyOnWriteArrayList()

    /** While true every request answers 500. */
    @Volatile
    var failing = false

    val port: Int get() = server.address.port

    init {
        server.createContext(PATH) { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The token issued for [code]. */
    fun tokenFor(code: String): String = hmacSha256Hex(secret, code)

    /** A client like [base] whose every request goes to this server (path kept). */
    fun client(base: OkHttpClient = OkHttpClient()): OkHttpClient = base.newBuilder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().scheme("http").host(server.address.address.hostAddress).port(port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()

    private fun handle(it: HttpExchange) = try {
        val body = runCatching { JSONObject(it.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
        body?.let(requests::add)
        val fields = listOf("code", "sensors_id")
        val (status, answer) = when {
            failing -> 500 to JSONObject().put("error", "server failure")
            it.requestMethod != "POST" || it.requestHeaders.getFirst("X-App-Code").isNullOrBlank() ||
                body == null || fields.any { f -> body.optString(f).isEmpty() } ->
                400 to JSONObject().put("error", "bad request")
            else ->
                200 to JSONObject().put("token", tokenFor(body.getString("code")))
                    .put("sensors_id", body.getString("sensors_id"))
        }
        respond(it, status, answer)
    } finally {
        it.close()
    }

    companion object {
        const val PATH = "/api/v1/auth/wechat/app/login"
    }
}
