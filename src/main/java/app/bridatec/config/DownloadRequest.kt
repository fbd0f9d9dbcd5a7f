package app.bridatec.config

/**
 * 附件下载请求封装
 * @property url 下载地址
 * @property userAgent 请求 UA
 * @property suggestedFileName 建议的文件名
 */
internal data class DownloadRequest(
    val url: String,
    val userAgent: String?,
    val suggestedFileName: String?
)
