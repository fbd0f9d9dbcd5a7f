// Stand-in for the WeChat OpenSDK's BaseReq (the SDK is not served on Maven Central): a request
// to the sign-in and pay service, carried as Intent extras.
package com.tencent.mm.opensdk.modelbase

import android.os.Bundle

abstract class BaseReq {
    var transaction: String? = null
    var openId: String? = null

    /** The command type: 1 sign-in, 5 pay. */
    abstract val type: Int

    open fun toBundle(bundle: Bundle) {
        bundle.putInt(KEY_TYPE, type)
        bundle.putString(KEY_TRANSACTION, transaction)
        bundle.putString(KEY_OPEN_ID, openId)
    }

    open fun fromBundle(bundle: Bundle) {
        transaction = bundle.getString(KEY_TRANSACTION)
        openId = bundle.getString(KEY_OPEN_ID)
    }

    companion object {
        const val KEY_TYPE = "wx_req_type"
        private const val KEY_TRANSACTION = "wx_req_transaction"
        private const val KEY_OPEN_ID = "wx_req_open_id"
    }
}
