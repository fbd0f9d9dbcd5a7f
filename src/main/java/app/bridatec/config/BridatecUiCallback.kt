package app.bridatec.config

import app.bridge.BackgroundTask
import com.fh.lib_androidchatwootweb.BridatecActivity
import kotlin.jvm.internal.Lambda

/**
 * 内部工具类：将结果切换到主线程处理
 */
internal class BridatecUiCallback(
    private val activity: BridatecActivity, private val token: String
) : Lambda<Unit>(1), Function1<Result<Any?>, Unit> {
    /**
     * The result, success or failure, is posted unchanged to the UI thread together with token.
     */
    override fun invoke(result: Result<Any?>) {
        activity.runOnUiThread(
            BackgroundTask(
                activity, token, result, 12
            )
        )
    }
}
