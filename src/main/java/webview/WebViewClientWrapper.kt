package webview

import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.ClientCertRequest
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bridatec.bridge.CallbackRunner
import app.bridge.BackgroundTask
import app.bridge.DispatchTask
import bytes.JsonMethodCodec
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import java.nio.ByteBuffer

/**
 * A WebViewClient whose events go to the Dart side: each event posts its arm (CallbackRunner,
 * DispatchTask or BackgroundTask) on the main thread, which sends it on the event's channel when
 * this wrapper is in the instance manager and only logs the error otherwise.
 */
class WebViewClientWrapper(val api: WebViewClientApi) : WebViewClient() {
    override fun onFormResubmission(view: WebView, dontResend: Message, resend: Message) {
        state.post(CallbackRunner(this, view, dontResend, resend, 2))
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        state.post(CallbackRunner(this, view, handler, error, 3))
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        state.post(CallbackRunner(this, view, request, error, 4))
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        state.post(CallbackRunner(this, view, request, errorResponse, 5))
    }

    /** The Dart side hears of the request; the web view loads it as usual. */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        state.post(BackgroundTask(this, view, request, 9))
        return false
    }

    override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest) {
        state.post(BackgroundTask(this, view, request, 8))
    }

    override fun onReceivedLoginRequest(view: WebView, realm: String, account: String?, args: String) {
        state.post(DispatchTask(this, view, realm, account, args, 3))
    }

    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
        state.post(DispatchTask(this, view, handler, host, realm, 4))
    }

    companion object {
        /** The main-thread handler every wrapper posts its events on. */
        val state = Handler(Looper.getMainLooper())
    }
}

/** The Dart side's WebViewClient API, reached through its registrar. */
class WebViewClientApi(val pigeonRegistrar: PigeonRegistrar)

/** What the channels to the Dart side share: the messenger, the known instances and the codec. */
class PigeonRegistrar(val binaryMessenger: BinaryMessenger, val instanceManager: InstanceManager) {
    /**
     * Writes arguments as JSON: plain values as they are; a WebResourceRequest, WebResourceError,
     * WebResourceResponse or SslError as a map of its fields; other objects as their identifiers in
     * [instanceManager] (added there when new). Answers are read as plain JSON.
     */
    val codec: MessageCodec<Any?> = object : MessageCodec<Any?> {
        override fun encodeMessage(message: Any?): ByteBuffer? = JsonMethodCodec.encodeMessage(toDart(message))

        override fun decodeMessage(message: ByteBuffer?): Any? = JsonMethodCodec.decodeMessage(message)
    }

    private fun toDart(value: Any?): Any? = when (value) {
        null, is String, is Number, is Boolean -> value
        is List<*> -> value.map { toDart(it) }
        is Map<*, *> -> value.entries.associate { it.key.toString() to toDart(it.value) }
        is WebResourceRequest -> mapOf("url" to value.url.toString(), "isForMainFrame" to value.isForMainFrame,
            "isRedirect" to value.isRedirect, "hasGesture" to value.hasGesture(), "method" to value.method,
            "requestHeaders" to value.requestHeaders)
        is WebResourceError -> mapOf("errorCode" to value.errorCode, "description" to value.description?.toString())
        is WebResourceResponse ->
            mapOf("statusCode" to value.statusCode, "reasonPhrase" to value.reasonPhrase, "mimeType" to value.mimeType)
        is SslError -> mapOf("url" to value.url, "primaryError" to value.primaryError)
        else -> instanceManager.getIdentifier(value) ?: instanceManager.addInstance(value)
    }
}
