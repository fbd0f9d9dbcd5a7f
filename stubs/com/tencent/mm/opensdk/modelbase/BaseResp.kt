// Stand-in for the WeChat OpenSDK's BaseResp (the SDK is not served on Maven Central): the
// service's answer to a request, carried as Intent extras.
package com.tencent.mm.opensdk.modelbase

import android.os.Bundle

abstract class BaseResp {
    var errCode: Int = 0
    var errStr: String? = null

    /** The command type of the request this answers: 1 sign-in, 5 pay. */
    abstract val type: Int

    object ErrCode {
        const val ERR_OK = 0
        const val ERR_USER_CANCEL = -2
        const val ERR_AUTH_DENIED = -4
    }

    open fun toBundle(bundle: Bundle) {
        bundle.putInt(KEY_TYPE, type)
        bundle.putInt(KEY_ERR_CODE, errCode)
        bundle.putString(KEY_ERR_STR, errStr)
    }

    open fun fromBundle(bundle: Bundle) {
        errCode = bundle.getInt(KEY_ERR_CODE)
        errStr = bundle.getString(KEY_ERR_STR)
    }

    companion object {
        /** Extra naming the response's type; an intent without it carries no response. */
        const val KEY_TYPE = "wx_resp_type"
        private const val KEY_ERR_CODE = "wx_resp_err_code"
        private const val KEY_ERR_STR = "wx_resp_err_str"
    }
}
