// Stand-in for the WeChat OpenSDK's PayResp (the SDK is not served on Maven Central): the pay
// service's answer; errCode tells paid (ERR_OK), cancelled or failed.
package com.tencent.mm.opensdk.modelpay

import com.tencent.mm.opensdk.modelbase.BaseResp

class PayResp : BaseResp() {
    override val type: Int get() = TYPE

    companion object {
        const val TYPE = 5
    }
}
