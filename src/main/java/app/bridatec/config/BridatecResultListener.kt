/*
 * One object serves two roles, chosen by type. As an ActivityResult callback, type 1 delivers
 * file-chooser picks to the WebView upload callback. Any other type passes the activity's pending
 * download URL and the picked URI to a BackgroundTask on the background executor. As an insets
 * listener, it pads the view for the system bars and the keyboard.
 */
package app.bridatec.config

import android.app.Activity
import android.view.View
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import app.bridge.BackgroundTask
import com.fh.lib_androidchatwootweb.BridatecActivity
import kotlin.math.max

/**
 * 内部工具类：处理 ActivityResult 回调与窗口 insets
 */
internal class BridatecResultListener(
    private val activity: BridatecActivity,
    private val type: Int
) : OnApplyWindowInsetsListener, ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        when (type) {
            // 1: 文件选择结果
            1 -> {
                // parseResult is tried first. If it gives null on an OK result, the single data
                // URI is used, or else every clipData item, so a multi-select of 3 items yields 3
                // URIs.
                val uris =
                    WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                        ?: if (result.resultCode == Activity.RESULT_OK) {
                            result.data?.let { data ->
                                data.data?.let { arrayOf(it) }
                                    ?: data.clipData?.let { clip ->
                                        Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                                    }
                            }
                        } else null
                activity.fileUploadCallback?.onReceiveValue(uris)
                // The callback is cleared after one delivery so it is never answered twice; a
                // cancelled pick still delivers null.
                activity.fileUploadCallback = null
            }

            // 其他：待处理下载请求的结果
            else -> {
                val url = activity.pendingDownload
                // The pending URL is taken and cleared before the result is checked, so a
                // cancelled or failed pick also discards it.
                activity.pendingDownload = null
                val uri = result.data?.data
                if (result.resultCode == Activity.RESULT_OK && uri != null && url != null) {
                    Toast.makeText(
                        activity, "开始下载附件", Toast.LENGTH_SHORT
                    ).show()

                    activity.backgroundExecutor.execute(
                        BackgroundTask(
                            activity, url, uri, 11
                        )
                    )
                }
            }
        }
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val configuration = activity.configuration
        val statusInset = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        val navigationInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        val imeInset = insets.getInsets(WindowInsetsCompat.Type.ime())
        // Top padding follows the status bar unless showNavigationBar is set. Bottom padding takes
        // the larger of the navigation bar and the keyboard: 48 against 800 gives 800 while
        // typing.
        view.setPadding(
            0,
            if (configuration.showNavigationBar) 0 else statusInset.top,
            0,
            max(navigationInset.bottom, imeInset.bottom)
        )

        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }
}
