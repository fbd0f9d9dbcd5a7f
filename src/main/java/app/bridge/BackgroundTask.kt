package app.bridge

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.media3.common.Format
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewStartUpConfig
import app.bridatec.bridge.DownloadResultTask
import app.bridatec.bridge.ReplyHandler
import app.bridatec.config.DownloadRequest
import app.main.MainThreadTask
import com.alipay.sdk.app.PayTask
import com.fh.lib_androidchatwootweb.BridatecActivity
import f2.D_2
import f2.q_2
import f2.x
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import l3.I_2
import l3.W_2
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser

/** Runs the task selected by [kind] with the captured arguments. */
internal class BackgroundTask(
    private val f1: Any?,
    private val f2: Any?,
    private val f3: Any?,
    private val kind: Int,
) : Runnable {

    /**
     * Arguments are stored swapped, message in f1 and code in f2, which is how kind 1 reads them.
     */
    constructor(callback: ReplyHandler, code: String, message: String) : this(message, code, callback, 1)

    /**
     * Each kind expects a fixed type in every slot; a mismatched pairing throws ClassCastException
     * here.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val activity = f1 as Activity
                val orderInfo = f2 as String
                val callback = f3 as ReplyHandler
                val payTask = PayTask(activity)
                val result = payTask.payV2(orderInfo, true)
                Log.d("PayTest", "Android\u652f\u4ed8\u5b9d\u652f\u4ed8\u8fd4\u56de=$result")
                // The result reaches the callback on the main looper through mainHandler, not on
                // this thread.
                PayResultHandler.mainHandler.post(MainThreadTask(
                    8,
                    callback,
                    result
                ))
            }
            1 -> {
                val errorCode = f2 as String
                val errorMessage = f1 as String
                val callback = f3 as ReplyHandler
                callback.onError(errorCode, errorMessage, null)
            }
            2 -> {
                val work = f1 as x
                val playHead = f2 as D_2
                val fetch = f3 as q_2
                Util.c(work, playHead, fetch)
            }
            3 -> {
                val future = f1 as D_2
                val runnable = f2 as Runnable
                Util.a(future, runnable, f3)
            }
            4 -> {
                val dispatcher = f1 as AudioRendererEventListener.EventDispatcher
                val format = f2 as Format
                val evaluation = f3 as DecoderReuseEvaluation
                AudioRendererEventListener.EventDispatcher.h(dispatcher, format, evaluation)
            }
            5 -> {
                val dispatcher = f1 as DrmSessionEventListener.EventDispatcher
                val listener = f2 as DrmSessionEventListener
                val error = f3 as Exception
                DrmSessionEventListener.EventDispatcher.e(dispatcher, listener, error)
            }
            6 -> {
                val dispatcher = f1 as MediaSourceEventListener.EventDispatcher
                val listener = f2 as MediaSourceEventListener
                val mediaLoadData = f3 as MediaLoadData
                MediaSourceEventListener.EventDispatcher.e(dispatcher, listener, mediaLoadData)
            }
            7 -> {
                val webViewStartUpConfig = f1 as WebViewStartUpConfig
                val startUpCallback = f2 as WebViewCompat.WebViewStartUpCallback
                val context = f3 as Context
                WebViewCompat.b(webViewStartUpConfig, startUpCallback, context)
            }
            8 -> {
                val reply = H3.p_2(9)
                val proxy = f1 as W_2
                val api = proxy.a
                val webView = f2 as WebView
                val request = f3 as ClientCertRequest
                val registrar = api.a
                if (!(registrar.c_3 as l3.d).d(proxy)) {
                    // Unregistered proxy: the error is reported and no message is sent.
                    c3.g_2.r("missing-instance-error", "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.", "")
                } else {
                    val codec = registrar.c()
                    val channel = E1.c(
                        registrar.b_3 as d3.f,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                        codec,
                        null
                    )
                    channel.m(listOf(proxy, webView, request), I_2(reply, 6))
                }
            }
            9 -> {
                val reply = H3.p_2(9)
                val proxy = f1 as W_2
                val api = proxy.a
                val webView = f2 as WebView
                val request = f3 as WebResourceRequest
                val registrar = api.a
                if (!(registrar.c_3 as l3.d).d(proxy)) {
                    c3.g_2.r("missing-instance-error", "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.", "")
                } else {
                    val codec = registrar.c()
                    val channel = E1.c(
                        registrar.b_3 as d3.f,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading",
                        codec,
                        null
                    )
                    channel.m(listOf(proxy, webView, request), I_2(reply, 7))
                }
            }
            10 -> {
                val parser = f1 as ExternalParser
                val stream = f2 as InputStream
                val metadata = f3 as Metadata
                ExternalParser.c(parser, stream, metadata)
            }
            11 -> {
                val activity = f1 as BridatecActivity
                val request = f2 as DownloadRequest
                val downloadId = f3 as Uri
                // Every failure below, a non-2xx status or an unopenable target included, becomes
                // a failed Result instead of escaping this thread.
                val result = runCatching {
                    val connection = (URL(request.url).openConnection() as HttpURLConnection).apply {
                        instanceFollowRedirects = true
                        // Configured seconds become milliseconds: 30 gives 30000 ms, used for both
                        // connecting and reading.
                        connectTimeout = activity.configuration.getTimeoutIntervalSeconds().toInt() * 1000
                        readTimeout = activity.configuration.getTimeoutIntervalSeconds().toInt() * 1000
                        // A blank user agent or cookie value is not sent at all.
                        request.userAgent?.takeUnless(String::isBlank)?.let { setRequestProperty("User-Agent", it) }
                        // Cookies the WebView holds for this URL are forwarded, so the request
                        // carries the same cookies as pages loaded there.
                        CookieManager.getInstance().getCookie(request.url)
                            ?.takeUnless(String::isBlank)
                            ?.let { setRequestProperty("Cookie", it) }
                    }
                    try {
                        val responseCode = connection.responseCode
                        // Redirects are followed before this check; any status outside 200 to 299
                        // still returned counts as a failure.
                        if (responseCode !in 200..299) {
                            error("Download failed with HTTP $responseCode")
                        }
                        // A null stream from openOutputStream fails the download with an error.
                        BufferedInputStream(connection.inputStream).use { input ->
                            activity.contentResolver.openOutputStream(downloadId, "w")?.use { outputStream ->
                                BufferedOutputStream(outputStream).use { bufferedOutput ->
                                    input.copyTo(bufferedOutput)
                                    bufferedOutput.flush()
                                }
                            } ?: error("Unable to open target file")
                        }
                    } finally {
                        // Runs on success and failure alike, releasing the connection.
                        connection.disconnect()
                    }
                }
                // The outcome, success or failure, is always handed over on the UI thread.
                activity.runOnUiThread(DownloadResultTask(result, activity, downloadId, request))
            }
            else -> {
                val activity = f1 as BridatecActivity
                val identifier = f2 as String
                @Suppress("UNCHECKED_CAST")
                val result = f3 as Result<String>
                // A result for an identifier that is no longer current is dropped.
                if (activity.currentIdentifier == identifier) {
                    if (result.isSuccess) {
                        activity.fetchIdentifierHash(identifier, result.getOrThrow())
                    }
                    // On failure onIdentifierChanged runs again for the same identifier.
                    if (result.exceptionOrNull() != null) {
                        activity.onIdentifierChanged(identifier)
                    }
                }
            }
        }
    }
}
