package app.bridge

import android.content.ComponentCallbacks
import android.view.View
import com.fh.lib_androidchatwootweb.BridatecImagePreviewActivity
import com.selvarix.mengman.RotationBallService

    class MenuClickListener(
    private val target: ComponentCallbacks,
    private val type: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The type selects the action and how target is cast: CLOSES dismisses the rotation ball's
        // menu; any other value, DATES among them, finishes target as an activity.
        when(type) {
            CLOSES -> ((target as RotationBallService).dismissMenu())
            else -> ((target as BridatecImagePreviewActivity).finish())
        }
    }

    companion object {
        const val CLOSES = 0
        const val DATES = 1
    }


}
