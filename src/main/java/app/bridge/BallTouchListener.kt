/*
 * Lets the user drag a floating overlay ball and opens or closes a menu on a double tap. The Ref
 * holders carry the drag origin and the moved flag from one touch event to the next. ACTION_DOWN
 * must arrive before ACTION_MOVE and ACTION_UP, because those two read what it stored. A tap only
 * counts toward the double tap if the finger has not moved. Taps are counted in service.clickCount
 * and timed through service.clickHandler.
 */
package app.bridge

import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.selvarix.mengman.RotationBallService
import kotlin.jvm.internal.Ref

    class BallTouchListener(
    private val startX: Ref.IntRef,
    private val service: RotationBallService,
    private val startY: Ref.IntRef,
    private val touchDownX: Ref.FloatRef,
    private val touchDownY: Ref.FloatRef,
    private val moved: Ref.BooleanRef
) : View.OnTouchListener {
    override fun onTouch(v: View, e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                // The `!!` throws if the service has no ballParams when a touch starts.
                startX.element = service.ballParams!!.x
                startY.element = service.ballParams!!.y
                touchDownX.element = e.rawX
                touchDownY.element = e.rawY
                moved.element = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.rawX - touchDownX.element
                val dy = e.rawY - touchDownY.element
                // Movement of 5 px or less on both axes still counts as a tap. For example, a
                // touch down at 100,200 that moves to 103,204 is not a drag, but a move to 106,200
                // is.
                if (Math.abs(dx) > 5 || Math.abs(dy) > 5) {
                    moved.element = true
                    // The new position is the saved origin plus the finger's offset, truncated.
                    // For example, startX 40 with dx 12.7 gives 52.
                    service.ballParams!!.x = (startX.element + dx).toInt()
                    service.ballParams!!.y = (startY.element + dy).toInt()
                    // The params are always changed, but the window only gets them while the ball
                    // is attached.
                    if (service.ballAdded) service.windowManager?.updateViewLayout(service.ballView, service.ballParams)
                }
            }
            MotionEvent.ACTION_UP -> {
                // A release after a drag leaves clickCount unchanged.
                if (!moved.element) {
                    service.clickCount++
                    val count = service.clickCount
                    if (count == 1) {
                        // first tap: wait for a possible second one
                        service.clickHandler.postDelayed(ServiceRunnable(service, 2), service.doubleClickTimeout.toLong())
                    } else if (count >= 2) {
                        // Passing null clears every pending post on clickHandler, including the
                        // delayed runnable from the first tap.
                        service.clickHandler.removeCallbacksAndMessages(null)
                        service.clickCount = 0
                        if (service.menuShowing) {
                            service.dismissMenu()
                        } else if (Settings.canDrawOverlays(service)) {
                            // Converts 8 dp to pixels. At density 2.0 this gives 16, and vertical
                            // text padding gives 8.
                            val pad = (8 * service.resources.displayMetrics.density).toInt()
                            val layout = LinearLayout(service)
                            layout.orientation = LinearLayout.VERTICAL
                            layout.setBackgroundColor(Color.parseColor("#EE3F51B5"))
                            layout.setPadding(pad, pad, pad, pad)
                            val closeView = TextView(service)
                            closeView.text = "\u2715  \u5173\u95ed"
                            closeView.setTextColor(Color.parseColor("#FFCDD2"))
                            closeView.textSize = 12f
                            closeView.setPadding(pad, pad / 2, pad, pad / 2)
                            closeView.setOnClickListener(MenuClickListener(service, MenuClickListener.CLOSES))
                            layout.addView(closeView)
                            RotationBallService.menuItems.forEachIndexed { index, (name, value) ->
                                val itemView = TextView(service)
                                // The entry at selectedIndex gets the filled marker and the
                                // highlight colour.
                                itemView.text = (if (index == service.selectedIndex) "\u25cf " else "\u25cb ") + name
                                itemView.setTextColor(if (index == service.selectedIndex) Color.parseColor("#FFCDD2") else Color.WHITE)
                                itemView.textSize = 13f
                                itemView.setPadding(pad, pad, pad, pad)
                                itemView.setOnClickListener(MenuItemClickListener(service, index, name, value))
                                layout.addView(itemView)
                            }
                            // The window type is TYPE_APPLICATION_OVERLAY on API 26 and later, and
                            // TYPE_PHONE before that. FLAG_NOT_FOCUSABLE keeps key input going to
                            // the app underneath.
                            val params = WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                else WindowManager.LayoutParams.TYPE_PHONE,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT
                            )
                            params.gravity = Gravity.TOP or Gravity.START
                            // the menu opens to the right of the ball
                            val ballParams = service.ballParams
                            // With TOP|START gravity, a ball at x 50 and width 80 puts the menu at
                            // x 130.
                            params.x = (ballParams?.x ?: 50) + (ballParams?.width ?: 80)
                            params.y = ballParams?.y ?: 300
                            // menuView and menuShowing are set only after addView succeeds. If it
                            // fails, the menu stays marked as not showing.
                            try {
                                service.windowManager?.addView(layout, params)
                                service.menuView = layout
                                service.menuShowing = true
                            } catch (ignored: Exception) {
                            }
                        }
                    }
                }
            }
            else -> return false
        }
        // Returning true consumes the gesture so later events keep arriving. Other actions, such
        // as cancel, return false.
        return true
    }
}
