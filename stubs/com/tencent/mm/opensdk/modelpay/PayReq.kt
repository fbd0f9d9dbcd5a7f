// Stand-in for the WeChat OpenSDK's PayReq (the SDK is not served on Maven Central): the pay
// request with the order's signed parameters.
package com.tencent.mm.opensdk.modelpay

import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq

class PayReq : BaseReq() {
    var appId: String? = null
    var partnerId: String? = null
    var prepayId: String? = null
    var packageValue: String? = null
    var nonceStr: String? = null
    var timeStamp: String? = null
    var sign: String? = null

    override val type: Int get() = PayResp.TYPE

    override fun toBundle(bundle: Bundle) {
        super.toBundle(bundle)
        bundle.putString("wx_pay_app_id", appId)
        bundle.putString("wx_pay_partner_id", partnerId)
        bundle.putString("wx_pay_prepay_id", prepayId)
        bundle.putString("wx_pay_package", packageValue)
        bundle.putString("wx_pay_nonce_str", nonceStr)
        bundle.putString("wx_pay_time_stamp", timeStamp)
        bundle.putString("wx_pay_sign", sign)
    }

    override fun fromBundle(bundle: Bundle) {
        super.fromBundle(bundle)
        appId = bundle.getString("wx_pay_app_id")
        partnerId = bundle.getString("wx_pay_partner_id")
        prepayId = bundle.getString("wx_pay_prepay_id")
        packageValue = bundle.getString("wx_pay_package")
        nonceStr = bundle.getString("wx_pay_nonce_str")
        timeStamp = bundle.getString("wx_pay_time_stamp")
        sign = bundle.getString("wx_pay_sign")
    }
}
