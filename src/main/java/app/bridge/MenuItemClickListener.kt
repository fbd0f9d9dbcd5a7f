package app.bridge

import android.view.View
import com.selvarix.mengman.RotationBallService

/**
 * An orientation item of the ball's menu: selects it, sends its [value] to the app in the
 * SET_ORIENTATION broadcast (MainActivity's OrientationReceiver applies it) and closes the menu.
 */
class MenuItemClickListener(
    private val service: RotationBallService,
    private val index: Int,
    val name: String,
    private val value: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        service.selectedIndex = index
        service.sendOrientation(value)
        service.dismissMenu()
    }
}
