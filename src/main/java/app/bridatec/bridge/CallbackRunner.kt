/*
 * A Runnable that carries the arguments of a deferred callback and runs one branch of run chosen
 * by kind. Kind 0 passes an error to the handler wrapped by a main-thread ReplyHandler. Kinds 2 to
 * 5 forward a WebViewClient event (form resubmission, SSL error, request error, HTTP error) to
 * Dart over a Pigeon BasicMessageChannel, but only while the wrapper is registered in the instance
 * manager. Any other kind, kind 1 included, takes the branch that toasts an attachment download
 * result. The slots owner, first, second and extra are untyped and reinterpreted per kind, so each
 * caller must pass objects matching that branch's casts.
 */
package app.bridatec.bridge

import app.bridatec.config.DownloadRequest
import callbacks.VoidReply
import channels.PigeonLogger
import com.fh.lib_androidchatwootweb.BridatecActivity
import io.flutter.plugin.common.BasicMessageChannel
import outcomes.ResultCompat
import results.ErrorUtils
import results.FailureResult
import streams.CloseHelper
import webview.ReplyListener
import webview.WebViewClientWrapper

import android.content.Context
import android.net.Uri
import android.net.http.SslError
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Toast


    // One runnable shared by several posted callbacks; kind selects the one that runs.
    class CallbackRunner(
        val owner: Any?,
        val first: Any?,
        val second: Any?,
        val extra: Any?,
        val kind: Int,
    ) : Runnable {

        // Attachment download result for the Bridatec screen.
        internal constructor(extra: Any?, activity: BridatecActivity, uri: Uri, request: DownloadRequest) :
            this(activity, uri, request, extra, 6)

        override fun run() {
            when (kind) {
                0 -> {
                    // Forward the error to the wrapped handler, now on the main thread.
                    val handler = (owner as ReplyHandler).callback as ReplyHandler
                    // owner is the main-thread wrapper that ReplyHandler.error posts. Its
                    // callback is the inner handler, and here it gets the error on the Handler's
                    // thread instead of the thread that produced it.
                    handler.error(first as String?, second as String?, extra)
                }
                // Each WebViewClient branch builds a new channel from the registrar's messenger
                // and codec with a null task queue. It sends the wrapper first and then the
                // callback's arguments in order.
                2 -> {
                    val voidReply = VoidReply(9)
                    val wrapper = owner as WebViewClientWrapper
                    val api = wrapper.api
                    val webView = first as WebView
                    val dontResend = second as Message
                    val resend = extra as Message
                    val registrar = api.pigeonRegistrar
                    val instanceManager = registrar.instanceManager
                    // When the wrapper is no longer registered, the event is logged and dropped
                    // and nothing is sent to Dart.
                    if (!instanceManager.containsInstance(wrapper)) {
                        PigeonLogger.error("missing-instance-error", "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.", "")
                    } else {
                        val codec = registrar.codec
                        val channel = BasicMessageChannel(
                            registrar.binaryMessenger,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission",
                            codec,
                            null,
                        )
                        // Both Messages go across unchanged, in the parameter order of
                        // WebViewClient.onFormResubmission; this branch calls neither of them.
                        channel.send(listOf(wrapper, webView, dontResend, resend), ReplyListener(voidReply, 12))
                    }
                }
                3 -> {
                    val voidReply = VoidReply(9)
                    val wrapper = owner as WebViewClientWrapper
                    val api = wrapper.api
                    val webView = first as WebView
                    val sslErrorHandler = second as SslErrorHandler
                    val sslError = extra as SslError
                    val registrar = api.pigeonRegistrar
                    val instanceManager = registrar.instanceManager
                    if (!instanceManager.containsInstance(wrapper)) {
                        PigeonLogger.error("missing-instance-error", "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.", "")
                    } else {
                        val codec = registrar.codec
                        val channel = BasicMessageChannel(
                            registrar.binaryMessenger,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError",
                            codec,
                            null,
                        )
                        // The SslErrorHandler is sent along with the error; this branch calls
                        // neither proceed nor cancel on it.
                        channel.send(listOf(wrapper, webView, sslErrorHandler, sslError), ReplyListener(voidReply, 13))
                    }
                }
                4 -> {
                    val voidReply = VoidReply(9)
                    val wrapper = owner as WebViewClientWrapper
                    val api = wrapper.api
                    val webView = first as WebView
                    val webResourceRequest = second as WebResourceRequest
                    val webResourceError = extra as WebResourceError
                    val registrar = api.pigeonRegistrar
                    val instanceManager = registrar.instanceManager
                    if (!instanceManager.containsInstance(wrapper)) {
                        PigeonLogger.error("missing-instance-error", "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.", "")
                    } else {
                        val codec = registrar.codec
                        val channel = BasicMessageChannel(
                            registrar.binaryMessenger,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
                            codec,
                            null,
                        )
                        channel.send(listOf(wrapper, webView, webResourceRequest, webResourceError), ReplyListener(voidReply, 9))
                    }
                }
                5 -> {
                    val voidReply = VoidReply(9)
                    val wrapper = owner as WebViewClientWrapper
                    val api = wrapper.api
                    val webView = first as WebView
                    val webResourceRequest = second as WebResourceRequest
                    val webResourceResponse = extra as WebResourceResponse
                    val registrar = api.pigeonRegistrar
                    val instanceManager = registrar.instanceManager
                    // This branch tests registration the other way round from the others, with the
                    // same effect: send when registered, log otherwise.
                    if (instanceManager.containsInstance(wrapper)) {
                        val codec = registrar.codec
                        val channel = BasicMessageChannel(
                            registrar.binaryMessenger,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError",
                            codec,
                            null,
                        )
                        channel.send(listOf(wrapper, webView, webResourceRequest, webResourceResponse), ReplyListener(voidReply, 2))
                    } else {
                        PigeonLogger.error("missing-instance-error", "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.", "")
                    }
                }
                else -> {
                    // Reports the outcome of an attachment download with a toast.
                    // This is kind 6 from the secondary constructor: owner is the activity, first
                    // the saved Uri, second the request, and extra the download result.
                    val context: Context = owner as BridatecActivity
                    val uri = first as Uri
                    val req = second as DownloadRequest
                    // Any extra that is not a FailureResult counts as a success here, including
                    // null.
                    if (extra !is FailureResult) {
                        val builder = StringBuilder("附件已保存：")
                        // Look up the saved file's display name; a failure falls back to the suggested name.
                        val displayName: Any? = try {
                            // Only the display-name column is requested; a provider that returns
                            // no cursor yields no name.
                            val cursor = context.contentResolver.query(uri, arrayOf("_display_name"), null, null, null)
                            if (cursor == null) {
                                null
                            } else {
                                val value = try {
                                    // Only the first row is read; an empty cursor or a missing
                                    // column gives null.
                                    if (cursor.moveToFirst()) {
                                        val columnIndex = cursor.getColumnIndex("_display_name")
                                        if (columnIndex >= 0) cursor.getString(columnIndex) else null
                                    } else {
                                        null
                                    }
                                } catch (t: Throwable) {
                                    // The cursor is closed with the throwable attached, then the
                                    // throwable is rethrown to the outer try, which turns it into
                                    // a FailureResult.
                                    CloseHelper.closeFinally(cursor, t)
                                    throw t
                                }
                                // On the normal path the cursor is closed once the value has been
                                // read.
                                CloseHelper.closeFinally(cursor, null)
                                value
                            }
                        } catch (t: Throwable) {
                            // The failure is kept as a value instead of propagating, so the
                            // success toast below is still shown.
                            ResultCompat.createFailure(t)
                        }
                        // A query that throws gives a FailureResult, which becomes null here, so
                        // the toast falls back to req.suggestedFileName; a found name such as
                        // report.pdf is used as it is.
                        val fileName = (if (displayName !is FailureResult) displayName else null) as String?
                        Toast.makeText(context, builder.append(fileName ?: req.suggestedFileName).toString(), Toast.LENGTH_SHORT).show()
                    }
                    // This is a separate check, not an else: the failure toast depends only on
                    // whether ErrorUtils finds an exception in extra, independent of the test
                    // above.
                    if (ErrorUtils.exceptionOrNull(extra) != null) {
                        Toast.makeText(context, "附件下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
