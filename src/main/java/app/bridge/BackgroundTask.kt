/*
 * Packs up to three untyped arguments and a kind code into one Runnable, so work can be handed to
 * another thread or queue without a class per job. run() casts f1–f3 back to the types that kind
 * expects, and a wrong pairing fails with ClassCastException. Kind 0 runs a PayTask payment and
 * posts its result to the main looper, and kind 1 sends an error reply. Kinds 8 and 9 forward
 * WebViewClient events over Pigeon message channels, and kind 11 downloads a file into a content
 * Uri and hands the outcome to the UI thread. Any other kind applies a fetched chat page for a
 * session.
 */
package app.bridge

import android.app.Activity
import android.net.Uri
import android.util.Log
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import callbacks.VoidReply
import channels.PigeonLogger
import io.flutter.plugin.common.BasicMessageChannel
import webview.ReplyListener
import webview.WebViewClientWrapper
import app.bridatec.bridge.CallbackRunner
import app.bridatec.bridge.ReplyHandler
import app.bridatec.config.DownloadRequest
import app.bridatec.bridge.ReplyRunnable
import outcomes.ResultCompat
import com.alipay.sdk.app.PayTask
import com.fh.lib_androidchatwootweb.BridatecActivity
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** Runs the task selected by [kind] with the captured arguments. */
internal class BackgroundTask(
    private val f1: Any?,
    private val f2: Any?,
    private val f3: Any?,
    private val kind: Int,
) : Runnable {

    /**
     * Builds a kind-1 task with the arguments stored reversed (message in f1, code in f2), which
     * is the order run() reads them back in.
     */
    constructor(callback: ReplyHandler, code: String, message: String) : this(message, code, callback, 1)

    override fun run() {
        when (kind) {
            0 -> {
                val activity = f1 as Activity
                val orderInfo = f2 as String
                val callback = f3 as ReplyHandler
                val payTask = PayTask(activity)
                // payV2 runs the payment flow to completion and returns its result here, so this
                // task runs off the main thread; the result is then posted through
                // PayResultHandler.mainHandler so the ReplyRunnable (kind 8) replies on the main
                // looper.
                val result = payTask.payV2(orderInfo, true)
                Log.d("PayTest", "Android\u652f\u4ed8\u5b9d\u652f\u4ed8\u8fd4\u56de=$result")
                PayResultHandler.mainHandler.post(ReplyRunnable(
                    8,
                    callback,
                    result
                ))
            }
            1 -> {
                val errorCode = f2 as String
                val errorMessage = f1 as String
                val callback = f3 as ReplyHandler
                // No details object is passed; only the code and message reach the callback.
                callback.error(errorCode, errorMessage, null)
            }
            8 -> {
                val reply = VoidReply(9)
                val proxy = f1 as WebViewClientWrapper
                val api = proxy.api
                val webView = f2 as WebView
                val request = f3 as ClientCertRequest
                val registrar = api.pigeonRegistrar
                // An event for a wrapper the instance manager no longer tracks is logged and
                // dropped, so Dart is never sent an object it cannot resolve.
                if (!registrar.instanceManager.containsInstance(proxy)) {
                    PigeonLogger.error("missing-instance-error", "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.", "")
                } else {
                    val codec = registrar.codec
                    val channel = BasicMessageChannel(
                        registrar.binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                        codec,
                        null
                    )
                    // The reply comes back through ReplyListener kind 6 with VoidReply(9); the
                    // list order is what the receiving side decodes.
                    channel.send(listOf(proxy, webView, request), ReplyListener(reply, 6))
                }
            }
            9 -> {
                val reply = VoidReply(9)
                val proxy = f1 as WebViewClientWrapper
                val api = proxy.api
                val webView = f2 as WebView
                val request = f3 as WebResourceRequest
                val registrar = api.pigeonRegistrar
                // Same guard as kind 8, here for the request-loading event.
                if (!registrar.instanceManager.containsInstance(proxy)) {
                    PigeonLogger.error("missing-instance-error", "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.", "")
                } else {
                    val codec = registrar.codec
                    val channel = BasicMessageChannel(
                        registrar.binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading",
                        codec,
                        null
                    )
                    // Answered through ReplyListener kind 7.
                    channel.send(listOf(proxy, webView, request), ReplyListener(reply, 7))
                }
            }
            11 -> {
                val activity = f1 as BridatecActivity
                val request = f2 as DownloadRequest
                val downloadId = f3 as Uri
                // runCatching turns any throw in the block, including the error() calls below,
                // into a failed Result instead of letting it escape run().
                val result = runCatching {
                    val connection = (URL(request.url).openConnection() as HttpURLConnection).apply {
                        instanceFollowRedirects = true
                        // The configured value is in seconds and both timeouts take milliseconds,
                        // so 30 becomes 30000; connect and read share the same limit.
                        connectTimeout = activity.configuration.timeoutIntervalSecondsSafe.toInt() * 1000
                        readTimeout = activity.configuration.timeoutIntervalSecondsSafe.toInt() * 1000
                        // The header is set only for a non-null, non-blank user agent, so the
                        // connection otherwise keeps its default.
                        request.userAgent?.takeUnless(String::isBlank)?.let { setRequestProperty("User-Agent", it) }
                        // Cookies the WebView's CookieManager holds for this URL are sent along,
                        // so the download carries the same session as the page; a null or blank
                        // string sets no header.
                        CookieManager.getInstance().getCookie(request.url)
                            ?.takeUnless(String::isBlank)
                            ?.let { setRequestProperty("Cookie", it) }
                    }
                    try {
                        val responseCode = connection.responseCode
                        // Any status outside 200–299, such as 404 or 500, is raised as an error
                        // before the body is read.
                        if (responseCode !in 200..299) {
                            error("Download failed with HTTP $responseCode")
                        }
                        // The target is opened in write mode "w". A null stream from the
                        // ContentResolver becomes an error. The nested use blocks close the output
                        // streams and the input stream whether copying succeeds or throws.
                        BufferedInputStream(connection.inputStream).use { input ->
                            activity.contentResolver.openOutputStream(downloadId, "w")?.use { outputStream ->
                                BufferedOutputStream(outputStream).use { bufferedOutput ->
                                    input.copyTo(bufferedOutput)
                                    bufferedOutput.flush()
                                }
                            } ?: error("Unable to open target file")
                        }
                    } finally {
                        // Runs after success and after every failure past opening the connection,
                        // so the connection is released either way.
                        connection.disconnect()
                    }
                }
                // The outcome, success or failure, is always handed over on the UI thread; a failure
                // goes as the FailureResult that CallbackRunner kind 6 reads through ErrorUtils.
                activity.runOnUiThread(
                    CallbackRunner(result.fold({ it }, ResultCompat::createFailure), activity, downloadId, request)
                )
            }
            else -> {
                val activity = f1 as BridatecActivity
                val identifier = f2 as String
                @Suppress("UNCHECKED_CAST")
                val result = f3 as Result<String>
                // A result for an identifier that no longer equals the activity's sessionToken is
                // ignored, so a late reply for an older session cannot replace the page.
                if (activity.sessionToken == identifier) {
                    // A Result is either a success or a failure, so exactly one of the two
                    // branches runs: success loads the HTML, and failure calls onIdentifierChanged
                    // with the same identifier.
                    if (result.isSuccess) {
                        activity.loadChatHtml(identifier, result.getOrThrow())
                    }
                    if (result.exceptionOrNull() != null) {
                        activity.onIdentifierChanged(identifier)
                    }
                }
            }
        }
    }
}
