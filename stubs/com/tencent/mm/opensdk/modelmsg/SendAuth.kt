// Stand-in for the WeChat OpenSDK's SendAuth (the SDK is not served on Maven Central): the
// sign-in request and its answer, which carries the authorization code.
package com.tencent.mm.opensdk.modelmsg

import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

class SendAuth private constructor() {

    class Req : BaseReq() {
        var scope: String? = null

        override val type: Int get() = TYPE
    }

    class Resp : BaseResp() {
        var code: String? = null

        override val type: Int get() = TYPE

        override fun toBundle(bundle: Bundle) {
            super.toBundle(bundle)
            bundle.putString(KEY_CODE, code)
        }

        override fun fromBundle(bundle: Bundle) {
            super.fromBundle(bundle)
            code = bundle.getString(KEY_CODE)
        }
    }

    companion object {
        const val TYPE = 1
        private const val KEY_CODE = "wx_auth_code"
    }
}
