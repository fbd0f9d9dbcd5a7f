package app.bridge

import android.location.Location
import android.location.LocationManager
import android.media.AudioTrack
import android.os.Handler
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import androidx.media3.common.util.ConditionVariable
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import app.callback.CallbackTask
import app.bridatec.bridge.ReplyHandler
import app.bridatec.bridge.ReplyRunnable
import app.speech.SpeechEngine
import com.selvarix.mengman.MainActivity
import l3.I_2
import l3.W_2

/** Runs the task selected by [kind] with the captured arguments. */
internal class DispatchTask(
    private val f1: Any?,
    private val f2: Any?,
    private val f3: Any?,
    private val f4: Any?,
    private val f5: Any?,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val locationManager = f1 as LocationManager
                val listener = f2 as SingleLocationListener
                val location = f3 as Location?
                val activity = f4 as MainActivity
                val callback = f5 as ReplyHandler
                // Updates are stopped before replying, so this listener gets no further fixes for
                // the request.
                locationManager.removeUpdates(listener)
                if (location != null) {
                    val result = activity.buildLocationMap(
                        location.latitude,
                        location.longitude
                    )
                    // Coordinates are written as strings, replacing anything buildLocationMap
                    // stored under these keys.
                    result["lat"] = location.latitude.toString()
                    result["lng"] = location.longitude.toString()
                    callback.onMessage(result)
                } else {
                    // A null location means no fix arrived; the caller gets an "error" map instead
                    // of coordinates.
                    callback.onMessage(mapOf("error" to "timeout"))
                }
            }
            1 -> {
                val sourceText = f1 as String
                val voiceKey = f2 as String
                val options = f3 as d3.n_2
                val activity = f4 as MainActivity
                val callback = f5 as ReplyHandler
                try {
                    // A missing option defaults to 1.0; a value of another type throws here and is
                    // handled by the catch below.
                    val pitch = options.a("pitch") as Double? ?: 1.0
                    val speed = options.a("speed") as Double? ?: 1.0
                    val spoken = SpeechEngine.speak(pitch, speed, sourceText, voiceKey)
                    activity.runOnUiThread(ReplyRunnable(
                        1,
                        callback,
                        spoken
                    ))
                } catch (e: Exception) {
                    // Any failure, including a wrong option type, still answers the caller on the
                    // UI thread.
                    activity.runOnUiThread(CallbackTask(callback, 3))
                }
            }
            2 -> {
                val audioTrack = f1 as AudioTrack
                val listener = f2 as AudioSink.Listener
                val handler = f3 as Handler
                val config = f4 as AudioSink.AudioTrackConfig
                val releasedCondition = f5 as ConditionVariable
                DefaultAudioSink.a(audioTrack, listener, handler, config, releasedCondition)
            }
            3 -> {
                val reply = H3.p_2(9)
                val proxy = f1 as W_2
                val api = proxy.a
                val webView = f2 as WebView
                val realm = f3 as String
                val args = f5 as String
                val registrar = api.a
                // When the proxy is not registered, the error is reported and nothing is sent over
                // the channel.
                if (!(registrar.c_3 as l3.d).d(proxy)) {
                    c3.g_2.r("missing-instance-error", "Callback to `WebViewClient.onReceivedLoginRequest` failed because native instance was not in the instance manager.", "")
                } else {
                    val codec = registrar.c()
                    val channel = E1.c(
                        registrar.b_3 as d3.f,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest",
                        codec,
                        null
                    )
                    // Order is positional and must match the channel's arguments; f4 goes between
                    // realm and f5.
                    channel.m(listOf(proxy, webView, realm, f4 as String, args), I_2(reply, 4))
                }
            }
            else -> {
                val reply = H3.p_2(9)
                val proxy = f1 as W_2
                val api = proxy.a
                val webView = f2 as WebView
                val handler = f3 as HttpAuthHandler
                val host = f4 as String
                val realm = f5 as String
                val registrar = api.a
                if (!(registrar.c_3 as l3.d).d(proxy)) {
                    c3.g_2.r("missing-instance-error", "Callback to `WebViewClient.onReceivedHttpAuthRequest` failed because native instance was not in the instance manager.", "")
                } else {
                    val codec = registrar.c()
                    val channel = E1.c(
                        registrar.b_3 as d3.f,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest",
                        codec,
                        null
                    )
                    // Same registration check as kind 3; arguments go as proxy, web view, handler,
                    // host, realm.
                    channel.m(listOf(proxy, webView, handler, host, realm), I_2(reply, 11))
                }
            }
        }
    }
}
