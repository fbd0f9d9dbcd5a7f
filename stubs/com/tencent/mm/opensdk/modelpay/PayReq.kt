// Stand-in for the WeChat OpenSDK's PayReq (the SDK is not served on Maven Central): the pay
// request with the order's signed parameters.
package com.tencent.mm.opensdk.modelpay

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
}
