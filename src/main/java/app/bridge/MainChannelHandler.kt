/*
 * Routes each call from MainActivity's channels by [kind] to one function per channel, which reads
 * its arguments through required/optional and answers through the Flutter result. Simple channels
 * answer at once. Location, media scan, speech, WeChat login and payments keep the result and
 * answer later from a permission callback, a timer, a scanner callback, a worker thread or a
 * WeChat response. WeChat answers go through LoginReporter.pendingReply and
 * PayResultHandler.pendingCallback. Speech uses SpeechEngine.context. The permission listener is
 * created lazily and registered with the activity once for each handler instance.
 */
package app.bridge

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowInsets
import app.bridatec.bridge.ReplyHandler
import app.bridatec.config.BridatecConfiguration
import app.bridatec.config.BridatecTextConfiguration
import app.bridatec.config.BridatecUserContext
import app.bridatec.config.ConfigValue
import app.bridatec.config.NullValue
import app.bridatec.config.NumberValue
import app.bridatec.config.StringValue
import app.speech.SpeechEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodCall
import com.fh.lib_androidchatwootweb.BridatecActivity
import com.selvarix.mengman.CrosshairService
import com.selvarix.mengman.MainActivity
import com.selvarix.mengman.RotationBallService
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import permission.PermissionCallback
import permission.PermissionResultHandler
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The method calls of MainActivity's channels; [kind] is the channel as configureFlutterEngine
 * registers it: 0 settings, 1 location, 2 media_scanner, 3 audio_processor, 4 startup_overlay,
 * 5 volume_config, 6 wechat_auth, 7 pay, 8 customer_service, 9 rotation_control, 10 rotation_ball.
 * A method the channel does not know answers not implemented; a missing or wrongly typed argument
 * answers INVALID_ARGUMENT.
 */
class MainChannelHandler(
    private val activity: MainActivity,
    private val kind: Int,
) : MethodChannel.MethodCallHandler {

    /** The location channel's permission listener, added to the activity on first use. */
    private val permissionHandler: PermissionResultHandler by lazy {
        // Reached only when a location call finds no permission, so the listener is registered on
        // the first such call and later calls just replace its callback.
        val handler = PermissionResultHandler()
        handler.activity = activity
        activity.addRequestPermissionsResultListener(handler)
        handler
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Only InvalidArgument is turned into an answer here; any other exception leaves this
        // method.
        try {
            // True means the channel took charge of the answer, either giving it already or
            // keeping the result to answer later.
            val handled = when (kind) {
                0 -> settings(call, result)
                1 -> location(call, result)
                2 -> mediaScanner(call, result)
                3 -> audioProcessor(call, result)
                4 -> startupOverlay(call, result)
                5 -> volumeConfig(call, result)
                6 -> wechatAuth(call, result)
                7 -> pay(call, result)
                8 -> customerService(call, result)
                9 -> rotationControl(call, result)
                10 -> rotationBall(call, result)
                else -> false
            }
            // Each channel reads every argument before any answer or side effect, so
            // INVALID_ARGUMENT never follows a success for the same call.
            if (!handled) {
                result.notImplemented()
            }
        } catch (e: InvalidArgument) {
            result.error("INVALID_ARGUMENT", e.message, null)
        }
    }

    // Each channel returns false for a method it does not know.

    private fun settings(call: MethodCall, result: MethodChannel.Result): Boolean {
        when (call.method) {
            "canDrawOverlays" -> result.success(Settings.canDrawOverlays(activity))
            "openOverlaySettings" -> {
                // The "package:" URI opens the overlay permission screen for this app only. The
                // null answer comes as soon as the screen starts and says nothing about the user's
                // choice; canDrawOverlays reports that.
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
                activity.startActivity(intent)
                result.success(null)
            }
            "setImmersive" -> {
                // The flag is stored on the activity before it is applied, so the activity can
                // restore the same mode later.
                val enabled = required<Boolean>(call, "enabled")
                activity.immersiveEnabled = enabled
                if (enabled) activity.hideSystemBars() else showSystemBars()
                result.success(null)
            }
            else -> return false
        }
        return true
    }

    /**
     * Undoes MainActivity.hideSystemBars: its immersive flags (5890) are cleared and the navigation
     * bars shown.
     */
    private fun showSystemBars() {
        val decorView = activity.window.decorView
        // The mask clears only the immersive bits and keeps every other visibility flag that was
        // set.
        decorView.systemUiVisibility = decorView.systemUiVisibility and 5890.inv()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later the insets controller also shows the navigation bars; status
            // bars are left as they are.
            decorView.windowInsetsController?.show(WindowInsets.Type.navigationBars())
        }
    }

    private fun location(call: MethodCall, result: MethodChannel.Result): Boolean {
        if (call.method != "getCurrentLocation") return false
        // The reply is kept past this call by the permission callback or the location answer, so
        // it is taken as a ReplyHandler.
        val reply = result as ReplyHandler
        // Either fine or coarse permission is enough to skip the request.
        if (hasLocationPermission()) {
            requestLocation(reply)
            return true
        }
        // Asks for the permission (request code 1001); the answer resumes this continuation.
        permissionHandler.callback = PermissionCallback(Continuation(EmptyCoroutineContext) { granted ->
            if (granted.getOrDefault(false)) {
                // A continuation resumed with a failure counts as a refusal, because getOrDefault
                // gives false.
                requestLocation(reply)
            } else {
                reply.error("PERMISSION_DENIED", "Location permission was refused", null)
            }
        })
        // Each call replaces the listener's callback before asking, so an answer resumes the most
        // recent request's continuation.
        activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1001)
        return true
    }

    private fun hasLocationPermission(): Boolean =
        activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * One update from the first enabled provider (GPS, then network). The timeout, posted first,
     * answers with the last known location unless the fix takes it back.
     */
    private fun requestLocation(reply: ReplyHandler) {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is preferred. For example, with GPS off and network on, the network provider is
        // used; with both off, the call answers LOCATION_DISABLED.
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { locationManager.isProviderEnabled(it) }
        if (provider == null) {
            reply.error("LOCATION_DISABLED", "No location provider is enabled", null)
            return
        }
        val listener = SingleLocationListener(locationManager, activity, reply)
        val lastKnown = locationManager.getLastKnownLocation(provider)
        // The last known location is read now, before waiting, and may be null; the timeout
        // answers with this value.
        val timeout = DispatchTask(locationManager, listener, lastKnown, activity, reply, 0)
        val handler = Handler(Looper.getMainLooper())
        // Lets the listener withdraw the queued timeout once a fix arrives.
        listener.cancelTimeout = Runnable { handler.removeCallbacks(timeout) }
        // The timeout is queued and cancelTimeout is set before updates are requested, so even an
        // immediate fix finds something to cancel.
        handler.postDelayed(timeout, LOCATION_TIMEOUT_MS)
        // A minimum time and distance of zero take the first fix at once. Updates arrive on the
        // main looper, the same thread as the timeout, so the two never run at the same time.
        locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
    }

    private fun mediaScanner(call: MethodCall, result: MethodChannel.Result): Boolean {
        if (call.method != "scanFile") return false
        val path = required<String>(call, "path")
        // The answer comes from the scanner's callback; a null URI is passed on as null.
        MediaScannerConnection.scanFile(activity.applicationContext, arrayOf(path), null) { _, uri ->
            result.success(uri?.toString())
        }
        return true
    }

    private fun audioProcessor(call: MethodCall, result: MethodChannel.Result): Boolean {
        if (call.method != "speak") return false
        // Text and voice are checked here so that a missing one answers INVALID_ARGUMENT before
        // any thread starts.
        val text = required<String>(call, "text")
        val voice = required<String>(call, "voice")
        // pitch and speed are read by DispatchTask, which answers a wrong type with the error.
        SpeechEngine.context = activity.applicationContext
        // SpeechEngine.speak blocks and refuses the main thread, so it runs on a new thread. Its
        // context is set just before, because speak throws without it.
        Thread(DispatchTask(text, voice, call, activity, result as ReplyHandler, 1)).start()
        return true
    }

    private fun startupOverlay(call: MethodCall, result: MethodChannel.Result): Boolean {
        val intent = Intent(activity, CrosshairService::class.java)
        when (call.method) {
            "start" -> intent.action = "START"
            "update" -> {
                intent.action = "UPDATE"
                // Any Number is accepted because the codec may give an Integer or a Double; for
                // example, a scale of 1 arrives as an Integer and becomes 1.0f.
                intent.putExtra("scale", required<Number>(call, "scale").toFloat())
                intent.putExtra("opacity", required<Number>(call, "opacity").toFloat())
                // An ARGB int may arrive as a larger number; toInt keeps its 32 bits.
                intent.putExtra("color", required<Number>(call, "color").toInt())
                intent.putExtra("offsetX", required<Number>(call, "offsetX").toFloat())
                intent.putExtra("offsetY", required<Number>(call, "offsetY").toFloat())
                // Without imageBytes the extra is left unset.
                imageBytes(call)?.let { intent.putExtra("imageBytes", it) }
            }
            "stop" -> intent.action = "STOP"
            else -> return false
        }
        // The answer is null as soon as the intent is handed to the service, not once the service
        // has acted on it.
        activity.startService(intent)
        result.success(null)
        return true
    }

    /** The optional PNG bytes, which the JSON codec gives as a list of numbers. */
    private fun imageBytes(call: MethodCall): ByteArray? {
        val value = optional<List<*>>(call, "imageBytes") ?: return null
        // Each number keeps only its low 8 bits, so 255 becomes the byte -1 and 256 becomes 0.
        return ByteArray(value.size) { i ->
            (value[i] as? Number ?: throw InvalidArgument("imageBytes must hold numbers")).toInt().toByte()
        }
    }

    private fun volumeConfig(call: MethodCall, result: MethodChannel.Result): Boolean {
        if (call.method != "setEnabled") return false
        activity.volumeKeysEnabled = required<Boolean>(call, "enabled")
        result.success(null)
        return true
    }

    /** Keeps the reply in LoginReporter until WXEntryActivity gets WeChat's answer. */
    private fun wechatAuth(call: MethodCall, result: MethodChannel.Result): Boolean {
        if (call.method != "login") return false
        // Assigned even when absent, so a login without adSlotId clears the previous login's value
        // to null.
        LoginReporter.adSlotId = optional<String>(call, "adSlotId")
        // Stored before sendReq so that both the immediate failure below and WXEntryActivity's
        // later answer find it; a newer login replaces an older pending reply.
        LoginReporter.pendingReply = result as ReplyHandler
        val api = wechatApi()
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // False means WeChat was not opened; report spends the pending reply at once.
        if (!api.sendReq(req)) {
            LoginReporter.report("WECHAT_LOGIN_FAILED", "WeChat could not be opened")
        }
        return true
    }

    private fun wechatApi(): IWXAPI {
        // A new API object is created and registered on every login and payment; the true argument
        // asks the SDK to check the app signature.
        val api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", true)
        api.registerApp("YOUR_WECHAT_APP_ID")
        return api
    }

    private fun pay(call: MethodCall, result: MethodChannel.Result): Boolean {
        when (call.method) {
            "alipay" -> {
                val order = required<String>(call, "orderString")
                // The order string is handled by BackgroundTask kind 0 on its own thread, and that
                // task answers the kept reply.
                Thread(BackgroundTask(activity, order, result as ReplyHandler, 0)).start()
            }
            "wechatPay" -> {
                // The whole argument map holds the pay parameters; keys are turned into strings so
                // either spelling can be looked up.
                val params = (call.arguments as? Map<*, *> ?: throw InvalidArgument("The pay parameters must be a map"))
                    .entries.associate { it.key.toString() to it.value }
                // A server may spell each key either way; the first non-blank value is taken.
                fun param(vararg keys: String): String =
                    PayResultHandler.getFirstNonEmptyValue(params, *keys).ifEmpty { throw InvalidArgument("Missing argument: " + keys[0]) }
                val req = PayReq()
                // For example, {"appid": "", "appId": "wx1"} gives "wx1"; if neither key has a
                // value, the error names "appid".
                req.appId = param("appid", "appId")
                req.partnerId = param("partnerid", "partnerId")
                req.prepayId = param("prepayid", "prepayId")
                req.packageValue = param("package", "packageValue")
                req.nonceStr = param("noncestr", "nonceStr")
                req.timeStamp = param("timestamp", "timeStamp")
                req.sign = param("sign")
                // Set only after every parameter is read, so a missing one leaves no pending
                // callback. It is cleared again when WeChat cannot be opened, so a later pay
                // result finds nothing to answer.
                PayResultHandler.pendingCallback = result as ReplyHandler
                if (!wechatApi().sendReq(req)) {
                    PayResultHandler.pendingCallback = null
                    result.error("WECHAT_PAY_FAILED", "WeChat could not be opened", null)
                }
            }
            else -> return false
        }
        return true
    }

    /** Opens the chat screen with the configuration the Dart side gives. */
    private fun customerService(call: MethodCall, result: MethodChannel.Result): Boolean {
        if (call.method != "open") return false
        val identifier = optional<String>(call, "userIdentifier")
        val attributes = LinkedHashMap<String, ConfigValue>()
        optional<Map<*, *>>(call, "customAttributes")?.forEach { (key, value) ->
            attributes[key.toString()] = when (value) {
                // A null value is kept as NullValue; any number becomes a Double, so 3 becomes
                // NumberValue(3.0).
                null -> NullValue
                is String -> StringValue(value)
                is Number -> NumberValue(value.toDouble())
                else -> throw InvalidArgument("customAttributes values must be strings, numbers or null")
            }
        }
        // Each text missing from the map falls back to the default configuration's value.
        val defaults = BridatecTextConfiguration()
        val texts = optional<Map<*, *>>(call, "texts")
        fun text(key: String, default: String): String = when (val value = texts?.get(key)) {
            // When texts is absent or a key is missing, the default is used.
            null -> default
            is String -> value
            else -> throw InvalidArgument("texts.$key must be a string")
        }
        // Each untyped required() call takes its expected type from the constructor parameter it
        // fills.
        val configuration = BridatecConfiguration(
            websiteToken = required(call, "websiteToken"),
            baseUrl = required(call, "baseUrl"),
            projectName = required(call, "projectName"),
            // A blank identifier means no user.
            userContext = identifier?.takeIf { it.isNotBlank() }?.let { BridatecUserContext(it, optional<String>(call, "userName")) },
            customAttributes = attributes,
            texts = BridatecTextConfiguration(
                loadFailureMessage = text("loadFailureMessage", defaults.loadFailureMessage),
                invalidWebsiteTokenMessage = text("invalidWebsiteTokenMessage", defaults.invalidWebsiteTokenMessage),
                retryButtonTitle = text("retryButtonTitle", defaults.retryButtonTitle),
                closeButtonTitle = text("closeButtonTitle", defaults.closeButtonTitle),
            ),
            showNavigationBar = required(call, "showNavigationBar"),
            backgroundColor = required<Number>(call, "backgroundColor").toInt(),
            timeoutIntervalSeconds = required<Number>(call, "timeoutIntervalSeconds").toLong(),
            locale = required(call, "locale"),
            apiBaseUrl = required(call, "apiBaseUrl"),
        )
        val application = activity.application
        // A new BridatecLifecycleCallbacks is registered on the application each time the chat
        // screen is opened.
        application.registerActivityLifecycleCallbacks(BridatecLifecycleCallbacks(application))
        val intent = Intent(activity, BridatecActivity::class.java)
        // The configuration travels as an intent extra, which is why ConfigValue and its
        // subclasses are Serializable.
        intent.putExtra(BridatecActivity.EXTRA_CONFIGURATION, configuration)
        activity.startActivity(intent)
        result.success(null)
        return true
    }

    private fun rotationControl(call: MethodCall, result: MethodChannel.Result): Boolean {
        if (call.method != "setOrientation") return false
        // The number is used as the activity's requested orientation value just as given.
        activity.requestedOrientation = required<Number>(call, "orientation").toInt()
        result.success(null)
        return true
    }

    private fun rotationBall(call: MethodCall, result: MethodChannel.Result): Boolean {
        // "show" starts the service and "hide" stops it, and both answer at once.
        val intent = Intent(activity, RotationBallService::class.java)
        when (call.method) {
            "show" -> activity.startService(intent)
            "hide" -> activity.stopService(intent)
            else -> return false
        }
        result.success(null)
        return true
    }

    /** A missing or wrongly typed argument; it answers INVALID_ARGUMENT. */
    private class InvalidArgument(message: String) : Exception(message)

    /** The argument [key], which must be present and a [T]. */
    private inline fun <reified T : Any> required(call: MethodCall, key: String): T =
        optional<T>(call, key) ?: throw InvalidArgument("Missing argument: $key")

    /** The argument [key], or null when missing; present, it must be a [T]. */
    private inline fun <reified T : Any> optional(call: MethodCall, key: String): T? {
        /**
         * A missing key and an explicit null are both treated as absent.
         */
        val value = call.argument<Any?>(key) ?: return null
        /**
         * The check uses the reified type, so a number given for "path" answers "Argument path
         * must be a String". For List and Map only the container type is checked.
         */
        return value as? T ?: throw InvalidArgument("Argument $key must be a " + T::class.java.simpleName)
    }

    companion object {
        /** How long the location channel waits for a fix before the timeout answers, in milliseconds. */
        const val LOCATION_TIMEOUT_MS = 10_000L
    }
}
