/*
 * Tests the startup overlay channel, which drives CrosshairService with start, update and stop
 * commands. send() calls the channel, takes the service intent the activity started, builds the
 * service once and delivers each later intent to that same instance through startCommand. This
 * way, updates reach the service that added the window. The tests check the added window's size,
 * the crosshair image's size, alpha, tint and bitmap, and the clamping and permission rules. All
 * sizes are measured in pixels at xhdpi density.
 */
package com.selvarix.mengman

import android.content.ComponentName
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.view.WindowManager
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class StartupOverlayChannelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
    private val dart = DartSide(activity)
    private val wm = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager)
    private var service: ServiceController<CrosshairService>? = null
    /**
     * Opaque red as an ARGB int, used as the tint color.
     */
    private val red = 0xFFFF0000.toInt()

    /** Sends [method] on the channel and runs the service command it starts. */
    private fun send(method: String, args: Map<String, Any>? = null): CrosshairService {
        // Each command answers null on success.
        assertNull(dart.call("com.selvarix.mengman/startup_overlay", method, args).result)
        val intent = shadowOf(activity.application).nextStartedService
        assertEquals(ComponentName(activity, CrosshairService::class.java), intent.component)
        // Only the first call builds and creates the service; every later call reuses the same
        // controller.
        val s = service ?: Robolectric.buildService(CrosshairService::class.java, intent).create().also { service = it }
        return s.withIntent(intent).startCommand(0, 1).get()
    }

    /**
     * Every update sends the same color and offsets of 10 and -20; extra entries are merged over
     * them.
     */
    private fun update(scale: Int, opacity: Int, extra: Map<String, Any> = emptyMap()) =
        send("update", mapOf("scale" to scale, "opacity" to opacity, "color" to red, "offsetX" to 10, "offsetY" to -20) + extra)

    @Test
    fun overlayStartsUpdatesAndStops() {
        ShadowSettings.setCanDrawOverlays(true)
        val crosshair = send("start")
        val window = wm.views.single()
        // Right after start, the window is 800 pixels wide.
        assertEquals(800, window.layoutParams.width)
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", it) }
        // Sends a transparent 3 by 2 PNG as a list of unsigned byte values, masking each signed
        // byte with 255.
        update(250, 50, mapOf("imageBytes" to png.toByteArray().map { it.toInt() and 255 }))
        val image = window.findViewById<ImageView>(R.id.crosshair_image)
        // Scale 250 gives a 500 pixel image inside the 800 pixel window.
        assertEquals(500, image.layoutParams.width)
        // Opacity 50 becomes alpha 0.5, so opacity is taken as a percentage.
        assertEquals(0.5f, image.alpha)
        // The color tints the image with SRC_IN.
        assertEquals(PorterDuffColorFilter(red, PorterDuff.Mode.SRC_IN), image.colorFilter)
        assertEquals(3, (image.drawable as BitmapDrawable).bitmap.width)
        val params = window.layoutParams as WindowManager.LayoutParams
        // The offsets become the window's x and y, while its size stays at 800 by 800.
        assertEquals(listOf(10, -20, 800, 800), listOf(params.x, params.y, params.width, params.height))
        send("stop")
        // stop makes the service stop itself; the window is removed only once the controller
        // destroys the service.
        assertTrue(shadowOf(crosshair).isStoppedBySelf)
        service!!.destroy()
        assertTrue(wm.views.isEmpty())
    }

    @Test
    fun updateClampsScaleAndOpacity() {
        ShadowSettings.setCanDrawOverlays(true)
        send("start")
        update(1000, -10)
        val image = wm.views.single().findViewById<ImageView>(R.id.crosshair_image)
        // Scale 1000 is capped at 800 pixels, and opacity -10 is raised to alpha 0.
        assertEquals(800, image.layoutParams.width)
        assertEquals(0f, image.alpha)
    }

    @Test
    fun withoutPermissionNothingIsAdded() {
        ShadowSettings.setCanDrawOverlays(false)
        // Without overlay permission, start stops the service, and a later update still adds no
        // window.
        assertTrue(shadowOf(send("start")).isStoppedBySelf)
        update(250, 50)
        assertTrue(wm.views.isEmpty())
    }
}
