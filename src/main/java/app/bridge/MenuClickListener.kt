package app.bridge

import android.content.ComponentCallbacks
import android.view.View
import com.fh.lib_androidchatwootweb.BridatecImagePreviewActivity
import com.selvarix.mengman.RotationBallService

    class MenuClickListener(
    private val target: ComponentCallbacks,
    private val type: Int
) : View.OnClickListener {
    override fun onClick(it: View) {
        // The type selects the action and how target is cast. Any value other than CLOSES or DATES
        // finishes target as an activity.
        when(type) {
            MenuClickListener.CLOSES -> ((target as RotationBallService).dismissMenu())
            else -> ((target as BridatecImagePreviewActivity).finish())
        }
    }

    companion object {
        const val CLOSES = 0
        const val DATES = 1
    }


}
