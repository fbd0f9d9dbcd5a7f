/*
 * Drives the pay channel through DartSide on a MainActivity. The alipay method reads PayTask's
 * settable resultStatus, and wechatPay sends a PayReq through WXServiceStandIn; its response is
 * handed back by creating WXEntryActivity from the intent that was started. This static state, and
 * LoginReporter.pendingReply, are reset after each test so one test's outcome cannot leak into the
 * next.
 */
package app.bridge

import com.alipay.sdk.app.PayTask
import com.selvarix.mengman.DartSide
import com.selvarix.mengman.MainActivity
import com.selvarix.mengman.wxapi.WXEntryActivity
import com.selvarix.mengman.await
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.WXServiceStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PayChannelTest {
    private val dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    private val params = mapOf(
        "appid" to "wxa", "partnerid" to "p1", "prepayid" to "pp", "package" to "Sign=WXPay",
        "noncestr" to "n", "timestamp" to "17", "sign" to "s",
    )

    @After
    fun tearDown() {
        WXServiceStandIn.reset()
        PayTask.resultStatus = PayTask.UNPAID
        // Drops any reply left pending by a login call, such as the one made in
        // payResponseWithoutPaymentIsConsumedSilently.
        LoginReporter.pendingReply = null
    }

    /** Pays; a response the WeChat stand-in started is delivered to WXEntryActivity. */
    private fun pay(method: String, args: Any?): DartSide.Reply {
        val reply = dart.call("com.selvarix.mengman/pay", method, args)
        // Only a path that starts an activity has an intent here; for alipay nothing was started
        // and the let is skipped.
        shadowOf(dart.activity.application).nextStartedActivity?.let {
            Robolectric.buildActivity(WXEntryActivity::class.java, it).create()
        }
        // The answer comes from payment work outside this call, so await keeps idling the main
        // looper until the reply arrives.
        return reply.also { await { it.answered } }
    }

    private fun status(reply: DartSide.Reply) = (reply.result as Map<*, *>)["resultStatus"]

    @Test
    fun alipayUnpaidUnlessPaid() {
        val order = mapOf("orderString" to "app_id=1&biz_content=%7B%7D")
        // With the default UNPAID status the result is 6001; after switching to PAID it is 9000.
        assertEquals("6001", status(pay("alipay", order)))
        PayTask.resultStatus = PayTask.PAID
        assertEquals("9000", status(pay("alipay", order)))
    }

    @Test
    fun wechatPayAnswersEachOutcome() {
        // Before payErrCode is set the call is answered with error PAY_CANCEL. errCode 0 succeeds
        // with resultStatus 9000, the same result alipay gives when paid.
        assertEquals("PAY_CANCEL", pay("wechatPay", params).errorCode)
        WXServiceStandIn.payErrCode = 0
        assertEquals("9000", status(pay("wechatPay", params)))
        WXServiceStandIn.payErrCode = -1
        WXServiceStandIn.payErrStr = "declined"
        // The camelCase keys are accepted, and the blank appid loses to appId. The last assertion
        // shows this by comparing every value except the first with the fields of the PayReq that
        // was sent.
        val camel = mapOf(
            "appid" to " ", "appId" to "wxb", "partnerId" to "p2", "prepayId" to "pq", "packageValue" to "V",
            "nonceStr" to "m", "timeStamp" to "18", "sign" to "t",
        )
        // A failure reply carries WECHAT_PAY_FAILED as its code and payErrStr as its message.
        assertEquals(listOf("WECHAT_PAY_FAILED", "declined"), pay("wechatPay", camel).envelope!!.take(2))
        val req = WXServiceStandIn.sentRequests.last() as PayReq
        val sent = listOf(req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign)
        assertEquals(camel.values.drop(1), sent)
    }

    @Test
    fun missingOrderOrParameterPaysNothing() {
        assertEquals("INVALID_ARGUMENT", pay("alipay", emptyMap<String, Any>()).errorCode)
        assertEquals("INVALID_ARGUMENT", pay("wechatPay", params - "sign").errorCode)
        // Neither invalid call reaches the service: no request was recorded.
        assertTrue(WXServiceStandIn.sentRequests.isEmpty())
    }

    @Test
    fun payResponseWithoutPaymentIsConsumedSilently() {
        // A PayResp arrives while only a login is pending. WXEntryActivity finishes, and the login
        // reply must stay unanswered.
        val login = dart.call("com.selvarix.mengman/wechat_auth", "login")
        val intent = WXServiceStandIn.responseIntent(dart.activity, PayResp())
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, intent).create().get().isFinishing)
        dart.idle()
        assertFalse(login.answered)
    }
}
