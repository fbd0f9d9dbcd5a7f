// Stand-in for the WeChat OpenSDK's IWXAPIEventHandler (the SDK is not served on Maven Central):
// receives what IWXAPI.handleIntent reads from the service's intent.
package com.tencent.mm.opensdk.openapi

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

interface IWXAPIEventHandler {
    fun onReq(baseReq: BaseReq?)

    fun onResp(baseResp: BaseResp?)
}
