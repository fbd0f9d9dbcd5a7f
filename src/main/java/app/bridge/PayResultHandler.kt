/*
 * Holds payment state shared across the bridge: a main-looper Handler that BackgroundTask kind 0
 * posts PayTask results to, and a single pending callback that a WeChat pay response consumes.
 */
package app.bridge

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.bridatec.bridge.ReplyHandler
import com.tencent.mm.opensdk.modelbase.BaseResp

internal object PayResultHandler {

    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * There is only one slot, so a later assignment replaces a callback still waiting. It is
     * cleared before replying, so a callback is answered at most once.
     */
    var pendingCallback: ReplyHandler? = null

    /**
     * Returns the toString of the first key whose value is non-null and not blank, e.g. {a=" ",
     * b=5} with keys a, b gives "5"; if no key qualifies, it returns an empty string.
     */
    fun getFirstNonEmptyValue(params: Map<String, Any?>, vararg keys: String): String {
        for (key in keys) {
            val value = params[key]
            if (value != null && !value.toString().isNullOrBlank()) {
                return value.toString()
            }
        }
        return ""
    }

    fun handleWechatPayResponse(resp: BaseResp): Boolean {
        // A response of any other type is left unhandled and reported as false.
        if (resp.type != 5) {
            return false
        }
        Log.d("PayTest", "Android\u5fae\u4fe1\u652f\u4ed8\u56de\u8c03 errCode=${resp.errCode}, errStr=${resp.errStr}")
        val callback = pendingCallback
        if (callback == null) {
            // With no waiting callback, the response still counts as handled.
            return true
        }
        pendingCallback = null
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                callback.success(mapOf("resultStatus" to "9000", "memo" to "\u652f\u4ed8\u6210\u529f"))
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                callback.error("PAY_CANCEL", "\u5df2\u53d6\u6d88\u652f\u4ed8", null)
            }
            else -> {
                val errMsg = resp.errStr?.takeUnless(String::isNullOrBlank) ?: "\u5fae\u4fe1\u652f\u4ed8\u5931\u8d25"
                callback.error("WECHAT_PAY_FAILED", errMsg, null)
            }
        }
        return true
    }
}
