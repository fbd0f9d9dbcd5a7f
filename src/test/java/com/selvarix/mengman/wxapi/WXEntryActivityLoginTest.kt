/*
 * Runs the login flow end to end. A login call on the auth channel makes the SDK send a SendAuth
 * request, which WXServiceStandIn records. The test then opens WXEntryActivity with a response
 * intent built from a SendAuth.Resp. From there LoginReporter posts the code to LoginServer
 * through the injected client before the channel reply arrives. LoginReporter keeps static state,
 * so tearDown restores its client, clears pendingReply and resets WXServiceStandIn.
 */
package com.selvarix.mengman.wxapi

import app.bridge.LoginReporter
import com.selvarix.mengman.DartSide
import com.selvarix.mengman.await
import com.selvarix.mengman.MainActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXServiceStandIn
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.LoginServer

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityLoginTest {
    private val server = LoginServer("s3cret")
    private val dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    /**
     * The reporter's client is set before any test call so that its requests reach the local
     * server.
     */
    init { LoginReporter.client = server.client() }

    @After
    fun tearDown() {
        server.stop()
        WXServiceStandIn.reset()
        LoginReporter.client = OkHttpClient()
        LoginReporter.pendingReply = null
    }

    private fun login(code: String?, errCode: Int = 0, adSlot: String? = "slot-7"): DartSide.Reply {
        // When adSlot is null, the call carries no arguments at all.
        val reply = dart.call("com.selvarix.mengman/wechat_auth", "login", adSlot?.let { mapOf("adSlotId" to it) })
        assertTrue(WXServiceStandIn.sentRequests.last() is SendAuth.Req)
        val resp = SendAuth.Resp().also { it.code = code; it.errCode = errCode }
        Robolectric.buildActivity(WXEntryActivity::class.java, WXServiceStandIn.responseIntent(dart.activity, resp)).create()
        // The reply arrives asynchronously after the server request, so the test waits until it
        // has been answered.
        return reply.also { await { it.answered } }
    }

    @Test
    fun loginAnswersServerResultAndReusesDeviceId() {
        val first = login("c1").result as Map<*, *>
        val second = login("c2", adSlot = null).result as Map<*, *>
        assertEquals(server.tokenFor("c1"), first["token"])
        assertEquals(server.tokenFor("c2"), second["token"])
        val stored = dart.activity.getSharedPreferences("device_identifier", 0).getString("local_identifier", null)
        // A 32-character device identifier is stored in shared preferences, sent as sensors_id in
        // both requests and returned in the result.
        assertEquals(32, stored!!.length)
        assertEquals(listOf(stored, stored), server.requests.map { it.getString("sensors_id") })
        assertEquals(stored, second["sensors_id"])
        assertEquals("slot-7", server.requests[0].getString("ad_slot_id"))
        // The ad slot id is sent only when the call supplied one.
        assertFalse(server.requests[1].has("ad_slot_id"))
    }

    @Test
    fun loginErrorsReachDartSide() {
        // errCode -2 maps to USER_CANCEL, a null code maps to EMPTY_CODE, and a failing server
        // maps to SERVER_ERROR.
        assertEquals("USER_CANCEL", login("c", -2).errorCode)
        assertEquals("EMPTY_CODE", login(null).errorCode)
        server.failing = true
        assertEquals("SERVER_ERROR", login("c").errorCode)
    }
}
