// Stand-in for the WeChat app behind the WeChat OpenSDK (neither is served on Maven Central): the
// sign-in and pay service the IWXAPI handle talks to. Sign-in requests are recorded and answered
// later by whoever plays the app (a test starts WXEntryActivity with responseIntent(...)); pay
// requests are answered at once the way the app would, unpaid (cancelled) unless a test's own call
// sets payErrCode.
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import java.util.concurrent.CopyOnWriteArrayList

object WXServiceStandIn {

    /** errCode of the answer to a pay request; ERR_USER_CANCEL (unpaid) unless a test sets it. */
    @Volatile
    var payErrCode: Int = BaseResp.ErrCode.ERR_USER_CANCEL

    /** errStr of the answer to a pay request. */
    @Volatile
    var payErrStr: String? = null

    /** Every request the app sent, oldest first. */
    val sentRequests: MutableList<BaseReq> = CopyOnWriteArrayList()

    /** Back to unpaid answers and no recorded requests. */
    fun reset() {
        payErrCode = BaseResp.ErrCode.ERR_USER_CANCEL
        payErrStr = null
        sentRequests.clear()
    }

    /** The intent the WeChat app starts to hand [resp] to the app of [context]: its wxapi.WXEntryActivity. */
    fun responseIntent(context: Context, resp: BaseResp): Intent {
        val extras = Bundle()
        resp.toBundle(extras)
        return Intent()
            .setClassName(context.packageName, context.packageName + ".wxapi.WXEntryActivity")
            .putExtras(extras)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    internal class Api(private val context: Context) : IWXAPI {
        private var registeredAppId: String? = null

        override fun registerApp(appId: String?): Boolean {
            if (appId.isNullOrBlank()) {
                return false
            }
            registeredAppId = appId
            return true
        }

        /** False until registerApp; a pay request is answered at once, any other only recorded. */
        override fun sendReq(req: BaseReq): Boolean {
            if (registeredAppId == null) {
                return false
            }
            sentRequests.add(req)
            if (req is PayReq) {
                val resp = PayResp()
                resp.errCode = payErrCode
                resp.errStr = payErrStr
                context.startActivity(responseIntent(context, resp))
            }
            return true
        }

        override fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean {
            val extras = intent.extras ?: return false
            val resp: BaseResp = when (extras.getInt(BaseResp.KEY_TYPE, 0)) {
                SendAuth.TYPE -> SendAuth.Resp()
                PayResp.TYPE -> PayResp()
                else -> return false
            }
            resp.fromBundle(extras)
            handler.onResp(resp)
            return true
        }
    }
}
