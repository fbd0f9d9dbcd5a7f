// Stand-in for the WeChat OpenSDK's WXAPIFactory (the SDK is not served on Maven Central): hands
// out the app's handle on the sign-in and pay service played by WXServiceStandIn.
package com.tencent.mm.opensdk.openapi

import android.content.Context

object WXAPIFactory {
    @JvmStatic
    fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean): IWXAPI =
        WXServiceStandIn.Api(context)
}
