/*
 * Uses the same pattern as BackgroundTask with five argument slots: run() casts f1–f5 to the types
 * each kind expects. Kind 0 ends a single location request from its timeout path, and kind 1
 * synthesizes speech and replies on the UI thread. Kind 3 and every other kind forward
 * WebViewClient login and HTTP-auth events to Dart over Pigeon message channels, after checking
 * that the wrapper is still registered.
 */
package app.bridge

import android.location.Location
import android.location.LocationManager
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import io.flutter.plugin.common.MethodCall
import callbacks.VoidReply
import channels.PigeonLogger
import io.flutter.plugin.common.BasicMessageChannel
import webview.ReplyListener
import webview.WebViewClientWrapper
import app.callback.CallbackTask
import app.bridatec.bridge.ReplyHandler
import app.bridatec.bridge.ReplyRunnable
import app.speech.SpeechEngine
import com.selvarix.mengman.MainActivity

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
                // The listener is stopped first so a fix arriving now cannot also reply; the
                // location passed in may be null.
                locationManager.removeUpdates(listener)
                if (location != null) {
                    val result = activity.buildLocationMap(
                        location.latitude,
                        location.longitude
                    )
                    // lat and lng are written over whatever buildLocationMap returned, as decimal
                    // strings, e.g. 31.2304 becomes "31.2304".
                    result["lat"] = location.latitude.toString()
                    result["lng"] = location.longitude.toString()
                    callback.success(result)
                } else {
                    // A missing location is still reported through success, as a map with error
                    // "timeout", not through callback.error.
                    callback.success(mapOf("error" to "timeout"))
                }
            }
            1 -> {
                val sourceText = f1 as String
                val voiceKey = f2 as String
                val options = f3 as MethodCall
                val activity = f4 as MainActivity
                val callback = f5 as ReplyHandler
                try {
                    // A missing or null argument defaults to 1.0. A value that is not a Double,
                    // such as an integer 2, throws ClassCastException, which the catch below turns
                    // into the failure reply.
                    val pitch = options.argument<Any?>("pitch") as Double? ?: 1.0
                    val speed = options.argument<Any?>("speed") as Double? ?: 1.0
                    val spoken = SpeechEngine.speak(pitch, speed, sourceText, voiceKey)
                    activity.runOnUiThread(ReplyRunnable(
                        1,
                        callback,
                        spoken
                    ))
                } catch (e: Exception) {
                    // Any exception from reading the options or from speak ends in CallbackTask
                    // kind 3 on the UI thread instead of the success reply.
                    activity.runOnUiThread(CallbackTask(callback, 3))
                }
            }
            3 -> {
                val reply = VoidReply(9)
                val proxy = f1 as WebViewClientWrapper
                val api = proxy.api
                val webView = f2 as WebView
                val realm = f3 as String
                val args = f5 as String
                val registrar = api.pigeonRegistrar
                // A wrapper the instance manager no longer holds is logged, and the event is
                // dropped.
                if (!registrar.instanceManager.containsInstance(proxy)) {
                    PigeonLogger.error("missing-instance-error", "Callback to `WebViewClient.onReceivedLoginRequest` failed because native instance was not in the instance manager.", "")
                } else {
                    val codec = registrar.codec
                    val channel = BasicMessageChannel(
                        registrar.binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest",
                        codec,
                        null
                    )
                    // f4 is the only nullable slot here and goes fourth in the list, between realm
                    // and f5; the order of this list is what the receiving side decodes.
                    channel.send(listOf(proxy, webView, realm, f4 as String?, args), ReplyListener(reply, 4))
                }
            }
            else -> {
                val reply = VoidReply(9)
                val proxy = f1 as WebViewClientWrapper
                val api = proxy.api
                val webView = f2 as WebView
                val handler = f3 as HttpAuthHandler
                val host = f4 as String
                val realm = f5 as String
                val registrar = api.pigeonRegistrar
                // Same guard as kind 3, for the HTTP auth event.
                if (!registrar.instanceManager.containsInstance(proxy)) {
                    PigeonLogger.error("missing-instance-error", "Callback to `WebViewClient.onReceivedHttpAuthRequest` failed because native instance was not in the instance manager.", "")
                } else {
                    val codec = registrar.codec
                    val channel = BasicMessageChannel(
                        registrar.binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest",
                        codec,
                        null
                    )
                    // Answered through ReplyListener kind 11, with the handler itself sent as the
                    // third element.
                    channel.send(listOf(proxy, webView, handler, host, realm), ReplyListener(reply, 11))
                }
            }
        }
    }
}
