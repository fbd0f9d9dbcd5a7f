/*
 * Tests RotationBallService, the floating ball overlay that the rotation ball channel starts.
 * show() asks the channel to show the ball, takes the service intent the activity started and runs
 * it through a ServiceController; later steps read the service's ball view, its layout params and
 * the window manager's attached views. Touches go straight to the ball view as taps, double taps
 * and drags. Menu item clicks change the activity's requested orientation, and dart.idle() runs
 * before that change is checked.
 */
package com.selvarix.mengman

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RotationBallServiceTest {
    private val ch = "com.selvarix.mengman/rotation_ball"
    private lateinit var dart: DartSide
    private lateinit var ctl: ServiceController<RotationBallService>
    private val service get() = ctl.get()

    /**
     * Permission is set before the activity is built, and the service runs with the very intent
     * the channel call produced.
     */
    private fun show(permitted: Boolean) {
        ShadowSettings.setCanDrawOverlays(permitted)
        dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertTrue(dart.call(ch, "show").answered)
        val intent = shadowOf(getApplication()).nextStartedService
        assertEquals(RotationBallService::class.java.name, intent.component!!.className)
        ctl = Robolectric.buildService(RotationBallService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Views currently attached through the service's window manager, as recorded by Robolectric's
     * shadow.
     */
    private fun views() = Shadow.extract<ShadowWindowManagerImpl>(service.windowManager).views
    /**
     * Events have down time and event time 0; x and y are coordinates relative to the view.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        service.ballView!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    private fun tap() { touch(MotionEvent.ACTION_DOWN, 5f, 5f); touch(MotionEvent.ACTION_UP, 5f, 5f) }
    /**
     * No looper time passes between the two taps, and the service treats them as a double tap.
     */
    private fun doubleTap() { tap(); tap() }

    @Test
    fun showAddsBallDragMovesItHideRemovesIt() {
        show(true)
        val ball = service.ballView
        assertTrue(ball in views())
        val p = service.ballParams!!
        val (x, y) = p.x to p.y
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        // A move of 4 by 5 pixels from the down point does not drag the ball.
        touch(MotionEvent.ACTION_MOVE, 14f, 15f)
        assertEquals(x, p.x)
        touch(MotionEvent.ACTION_MOVE, 40f, 30f)
        touch(MotionEvent.ACTION_UP, 40f, 30f)
        // From the down at (10,10), the final move to (40,30) shifts the params by the full offset
        // of 30 and 20.
        assertEquals(x + 30, p.x)
        assertEquals(y + 20, p.y)
        // A drag ends without counting as a click.
        assertEquals(0, service.clickCount)
        dart.call(ch, "hide")
        // hide stops the service through the application; the ball leaves the window manager only
        // when the controller destroys the service.
        assertEquals(RotationBallService::class.java.name, shadowOf(getApplication()).nextStoppedService.component!!.className)
        ctl.destroy()
        assertFalse(ball in views())
    }

    @Test
    fun doubleTapsToggleMenuItemSetsOrientationLoneTapReappliesIt() {
        show(true)
        doubleTap()
        val menu = service.menuView as ViewGroup
        val mp = menu.layoutParams as WindowManager.LayoutParams
        val bp = service.ballParams!!
        // The menu opens to the right of the ball: its x is the ball's x plus its width, and its y
        // is the ball's y.
        assertEquals(bp.x + bp.width to bp.y, mp.x to mp.y)
        assertTrue(menu in views())
        doubleTap()
        // A second double tap closes the menu and detaches it.
        assertFalse(service.menuShowing || menu in views())
        // After the menu reopens, clicking its first child closes it.
        doubleTap()
        (service.menuView as ViewGroup).getChildAt(0).performClick()
        assertFalse(service.menuShowing)
        // Clicking child 3 sets selectedIndex to 2, closes the menu and, after idling, sets the
        // activity to landscape.
        doubleTap()
        (service.menuView as ViewGroup).getChildAt(3).performClick()
        dart.idle()
        assertEquals(2, service.selectedIndex)
        assertFalse(service.menuShowing)
        val activity = dart.activity
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        activity.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        // A lone tap at first only counts one click; the orientation set by hand stays until the
        // looper advances.
        tap()
        assertEquals(1, service.clickCount)
        dart.idle()
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // After 300 ms with no second tap, the click count resets and the selected landscape
        // orientation is applied again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(0, service.clickCount)
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun withoutPermissionShowAddsNothing() {
        show(false)
        // Without overlay permission the ball is never added and the service stops itself; only
        // the activity's decor view remains attached.
        assertFalse(service.ballAdded)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(listOf(dart.activity.window.decorView), views())
    }
}
