// Stand-in for the WeChat OpenSDK's BaseReq (the SDK is not served on Maven Central): a request
// to the sign-in and pay service.
package com.tencent.mm.opensdk.modelbase

abstract class BaseReq {
    /** The command type: 1 sign-in, 5 pay. */
    abstract val type: Int
}
