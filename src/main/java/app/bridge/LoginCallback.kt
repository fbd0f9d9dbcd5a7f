package app.bridge

import android.content.Context
import android.os.Handler
import bytes.JsonMethodCodec
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * The login request's callback: a 2xx answer holding a JSON object is the login's result (as a
 * map); a network failure answers NETWORK_ERROR, any other answer SERVER_ERROR. The answer goes
 * through LoginReporter on the main looper of [context], where the other login answers are given.
 */
class LoginCallback(private val context: Context) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Handler(context.mainLooper).post {
            LoginReporter.report("NETWORK_ERROR", e.message ?: "网络请求失败")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val status = response.code
        val body = response.use { runCatching { it.body?.string() }.getOrNull() }
        val result = if (response.isSuccessful) {
            body?.let { runCatching { JSONObject(it) }.getOrNull() }
        } else {
            null
        }
        Handler(context.mainLooper).post {
            if (result != null) {
                LoginReporter.succeed(JsonMethodCodec.unwrap(result))
            } else {
                LoginReporter.report("SERVER_ERROR", "登录服务异常 (HTTP $status)")
            }
        }
    }
}
