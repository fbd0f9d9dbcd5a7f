/*
 * A click listener whose type picks the action: type 0 calls setupChat on the activity with
 * isInitialLoadValue set to true, and any other type finishes the activity.
 */
package app.bridatec.config

import android.view.View
import com.fh.lib_androidchatwootweb.BridatecActivity

internal class BridatecClickListener(
    private val activity: BridatecActivity, private val type: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (type) {
            // 0: 重新加载；其他：关闭页面
            0 -> activity.setupChat(isInitialLoadValue = true)
            else -> activity.finish()
        }
    }
}
