// Stand-in for the WeChat OpenSDK's IWXAPI (the SDK is not served on Maven Central): the app's
// handle on the sign-in and pay service.
package com.tencent.mm.opensdk.openapi

import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq

interface IWXAPI {
    fun registerApp(appId: String?): Boolean

    fun sendReq(req: BaseReq): Boolean

    /** Turns the service's intent into a response for [handler]; false when it carries none. */
    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean
}
