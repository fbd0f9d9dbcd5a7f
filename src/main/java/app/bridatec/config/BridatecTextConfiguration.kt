/*
 * A Serializable set of user-facing error messages and button titles, each with a Chinese default.
 */
package app.bridatec.config

import java.io.Serializable

data class BridatecTextConfiguration(
    val loadFailureMessage: String = "客服加载失败，请稍后重试。",
    val invalidWebsiteTokenMessage: String = "客服配置缺失，请联系管理员。",
    val retryButtonTitle: String = "重试",
    val closeButtonTitle: String = "退出"
) : Serializable
