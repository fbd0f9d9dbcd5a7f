/*
 * Receives WeChat OpenSDK callbacks, hands payment responses to PayResultHandler, and otherwise
 * turns a login response into either a login POST or a reported error code. onCreate and
 * onNewIntent pass the launching intent to wxApi.handleIntent, which dispatches the response to
 * onResp on this activity. onResp finishes the activity on every path. For a successful auth it
 * builds a JSON body from the code, LoginReporter.adSlotId and a persisted device identifier, and
 * enqueues it on LoginReporter.client with a LoginCallback bound to the application context.
 */
package com.selvarix.mengman.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.bridge.LoginCallback
import app.bridge.LoginReporter
import app.bridge.PayResultHandler
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.UUID

/**
 * 微信 OpenSDK 回调入口
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Built lazily, so the first access is the registerApp call in onCreate.
     */
    private val wxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration comes before handleIntent so the API is registered before any response is
        // dispatched.
        wxApi.registerApp("YOUR_WECHAT_APP_ID")
        intent?.let { wxApi.handleIntent(it, this) }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent ?: return
        // Replacing the stored intent makes later getIntent calls return the newest WeChat
        // callback rather than the first one.
        setIntent(intent)
        wxApi.handleIntent(intent, this)
    }

    /**
     * Requests started from WeChat are ignored; only responses are acted on.
     */
    override fun onReq(baseReq: BaseReq?) {}

    override fun onResp(baseResp: BaseResp?) {
        if (baseResp == null) {
            finish()
            return
        }

        // Payment responses are tried first; when the handler returns true the login branch is
        // skipped entirely.
        if (PayResultHandler.handleWechatPayResponse(baseResp)) {
            finish()
            return
        }

        val client = LoginReporter.client
        when (baseResp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // A response that is not a SendAuth.Resp yields an empty code and is reported as
                // EMPTY_CODE.
                val code = (baseResp as? SendAuth.Resp)?.code.orEmpty()
                if (code.isBlank()) {
                    LoginReporter.report("EMPTY_CODE", "微信登录 code 为空")
                    finish()
                    return
                }
                val context = applicationContext
                val json = JSONObject()
                json.put("code", code)
                json.put("ad_slot_id", LoginReporter.adSlotId)
                // 本地设备标识，首次生成后持久化
                val prefs = context.getSharedPreferences("device_identifier", Context.MODE_PRIVATE)
                var deviceId = prefs.getString("local_identifier", null)
                if (deviceId.isNullOrEmpty()) {
                    // A UUID string is 36 characters with four dashes, so removing them leaves
                    // exactly 32 hex characters and take(32) keeps all of them; apply() writes the
                    // value asynchronously.
                    deviceId = UUID.randomUUID().toString().replace("-", "").take(32)
                    prefs.edit().putString("local_identifier", deviceId).apply()
                }
                json.put("sensors_id", deviceId)
                val body = json.toString().toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url("https://pay.example/api/v1/auth/wechat/app/login")
                    .header("X-App-Code", "sampleapp")
                    .post(body)
                    .build()
                // The call is asynchronous and the activity finishes immediately afterwards, so
                // the callback receives the application context rather than the activity.
                client.newCall(request).enqueue(LoginCallback(context))
            }
            BaseResp.ErrCode.ERR_USER_CANCEL ->
                LoginReporter.report("USER_CANCEL", "已取消微信登录")
            BaseResp.ErrCode.ERR_AUTH_DENIED ->
                LoginReporter.report("AUTH_DENIED", "微信登录授权被拒绝")
            else ->
                LoginReporter.report("WECHAT_LOGIN_FAILED", baseResp.errStr.takeIf { !it.isNullOrBlank() } ?: "微信登录失败")
        }

        finish()
    }
}
