// Stand-in for Alipay's SDK PayTask (not served on Maven Central): the billing service. It answers
// unpaid (resultStatus 6001, the user cancelled) unless a test's own call sets resultStatus, e.g.
// to PAID; a paid answer carries the order's number and amount read from the order string.
package com.alipay.sdk.app

import android.app.Activity
import org.json.JSONObject
import java.net.URLDecoder

class PayTask(private val activity: Activity) {

    /** Pays [orderInfo] (the signed order string); gives resultStatus, result and memo. */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> {
        val status = resultStatus
        if (status != PAID) {
            val memo = if (status == UNPAID) "用户中途取消" else ""
            return mapOf("resultStatus" to status, "result" to "", "memo" to memo)
        }
        val order = orderInfo.split('&').mapNotNull { pair ->
            val at = pair.indexOf('=')
            if (at <= 0) null else pair.substring(0, at) to URLDecoder.decode(pair.substring(at + 1), "UTF-8")
        }.toMap()
        val biz = order["biz_content"]?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
        val response = JSONObject()
            .put("code", "10000")
            .put("msg", "Success")
            .put("app_id", order["app_id"].orEmpty())
            .put("out_trade_no", biz.optString("out_trade_no"))
            .put("total_amount", biz.optString("total_amount"))
        val result = JSONObject().put("alipay_trade_app_pay_response", response).toString()
        return mapOf("resultStatus" to status, "result" to result, "memo" to "")
    }

    companion object {
        const val PAID = "9000"
        const val UNPAID = "6001"

        /** What payV2 answers; UNPAID unless a test sets it. */
        @Volatile
        var resultStatus: String = UNPAID
    }
}
