package com.selvarix.mengman

import app.bridge.BallTouchListener

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * A floating ball over other apps. BallTouchListener drags it, a lone tap runs ServiceRunnable
 * kind 2, and a double tap opens or closes the menu of [menuItems], whose items send the chosen
 * orientation to the app.
 */
class RotationBallService : Service() {
    var windowManager: WindowManager? = null
    var ballView: View? = null
    var ballParams: WindowManager.LayoutParams? = null
    var ballAdded = false
    var menuView: View? = null
    var menuShowing = false
    /** Index into [menuItems] of the last chosen item; -1 while none is chosen. */
    var selectedIndex = -1
    /** Taps of the current sequence; the single-tap action and a double tap reset it. */
    var clickCount = 0
    val clickHandler = Handler(Looper.getMainLooper())
    /** How long a first tap waits for a second one, in milliseconds. */
    val doubleClickTimeout = 300

    override fun onCreate() {
        super.onCreate()
        this.windowManager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Without overlay permission no ball is added; ballAdded stays false, so onDestroy has
        // nothing to remove, and the service stops itself so that a show once the permission is
        // granted creates it again.
        if (!Settings.canDrawOverlays(this)) {
            stopSelf()
            return
        }
        // 56 dp in pixels; at density 2.0 that is 112 px.
        val size = (56 * this.resources.displayMetrics.density).toInt()
        val ball = TextView(this)
        ball.text = "\u27f3"
        ball.gravity = Gravity.CENTER
        ball.textSize = 24f
        ball.setTextColor(Color.WHITE)
        val background = GradientDrawable()
        background.shape = GradientDrawable.OVAL
        background.setColor(Color.parseColor("#CC3F51B5"))
        ball.background = background
        ball.setOnTouchListener(BallTouchListener(Ref.IntRef(), this, Ref.IntRef(), Ref.FloatRef(), Ref.FloatRef(), Ref.BooleanRef()))
        val params = WindowManager.LayoutParams(
            size,
            size,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP or Gravity.START
        params.x = 50
        params.y = 300
        this.ballView = ball
        this.ballParams = params
        try {
            this.windowManager?.addView(ball, params)
            this.ballAdded = true
        } catch (e: Exception) {
            Log.e("RotationBallService", "Failed to add view", e)
        }
    }

    /** Removes the menu window if it is showing; the ball stays. */
    fun dismissMenu() {
        val menu = this.menuView
        if (menu != null) {
            try {
                this.windowManager?.removeView(menu)
            } catch (e: Exception) {
                Log.e("RotationBallService", "Failed to remove menu", e)
            }
        }
        this.menuView = null
        this.menuShowing = false
    }

    /** Sends [orientation] in the SET_ORIENTATION broadcast, which only MainActivity's OrientationReceiver gets. */
    fun sendOrientation(orientation: Int) {
        val intent = Intent("com.selvarix.mengman.SET_ORIENTATION")
        intent.setPackage(this.packageName)
        intent.putExtra("orientation", orientation)
        this.sendBroadcast(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A pending single tap must not run for a service that is gone.
        this.clickHandler.removeCallbacksAndMessages(null)
        this.dismissMenu()
        if (this.ballAdded) {
            try {
                this.windowManager?.removeView(this.ballView)
            } catch (e: Exception) {
                Log.e("RotationBallService", "Failed to remove view", e)
            }
            this.ballAdded = false
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        /** The menu's entries: the label and the ActivityInfo orientation it asks for. */
        val menuItems: List<Pair<String, Int>> = listOf(
            "\u81ea\u52a8" to ActivityInfo.SCREEN_ORIENTATION_SENSOR,
            "\u7ad6\u5c4f" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            "\u6a2a\u5c4f" to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            "\u53cd\u5411\u6a2a\u5c4f" to ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        )
    }
}
