/*
 * Runs on the UI thread and handles one message chosen by type. Types 1 and 2, and any type other
 * than 0, parse the message as JSON and drop it quietly if parsing fails. Type 0 treats the
 * message as a bare identifier and compares it with the activity's viewState and sessionToken.
 * Types 0 and 1 read or write the activity's load state and views, so they must stay on the main
 * thread.
 */
package app.bridatec.config

import android.content.Intent
import android.view.View
import com.fh.lib_androidchatwootweb.BridatecActivity
import com.fh.lib_androidchatwootweb.BridatecImagePreviewActivity
import org.json.JSONObject

/**
 * 内部主线程任务：处理 JS 消息及加载标识检查
 */
internal class BridatecMessageTask(
    private val activity: BridatecActivity, private val message: String, private val type: Int
) : Runnable {
    override fun run() {
        when (type) {
            // 1: 事件消息
            1 -> {
                // runCatching turns malformed JSON into null, so the event is skipped instead of
                // throwing on the UI thread.
                runCatching { JSONObject(message) }.getOrNull()?.let { json ->
                    val state = json.optString("state")
                    val identifier = json.optString("loadIdentifier")
                    // Events with a blank identifier, or one differing from the current load's
                    // sessionToken, are dropped, so replies from an earlier load change nothing.
                    if (!identifier.isBlank() && activity.sessionToken == identifier && state != null) {
                        when (state) {
                            "ready", "opened" -> {
                                // The load succeeded: viewState 3 marks this, pending timeout and
                                // retry work is cancelled and the counter is reset, then the
                                // WebView replaces the spinner and the error panel.
                                activity.viewState = 3
                                activity.cancelTimeout()
                                activity.cancelRetry()
                                activity.retryCount = 0
                                activity.webView.visibility = View.VISIBLE
                                activity.progressBar.visibility = View.GONE
                                activity.errorContainer.visibility = View.GONE
                            }

                            "closed" -> activity.finish()
                            "error" -> activity.onIdentifierChanged(identifier)
                        }
                    }
                }
            }

            // 2: 图片预览
            2 -> {
                runCatching { JSONObject(message) }.getOrNull()?.let { json ->
                    val imageUrl = json.optString("url")
                    // optString gives an empty string for a missing key, so a message without a
                    // url opens no preview.
                    if (!imageUrl.isNullOrBlank()) {
                        activity.startActivity(
                            Intent(
                                activity, BridatecImagePreviewActivity::class.java
                            ).putExtra(
                                "extra_image_url", imageUrl
                            )
                        )
                    }
                }
            }

            // 0: 状态仍为 2 且标识未变时处理该标识
            0 -> {
                // A check that was queued earlier goes stale once state leaves 2 or a newer load
                // changes sessionToken. For example, message "a" with sessionToken "b" does
                // nothing.
                if (activity.viewState == 2 && activity.sessionToken == message) {
                    activity.onIdentifierChanged(message)
                }
            }

            // 其他：下载
            else -> {
                runCatching { JSONObject(message) }.getOrNull()?.let { json ->
                    val url = json.optString("url")
                    // No content disposition or MIME type is known here, so both are null and the
                    // WebView's current user agent stands in.
                    activity.saveAttachment(
                        url, activity.webView.settings.userAgentString, null, null
                    )
                }
            }
        }
    }
}
