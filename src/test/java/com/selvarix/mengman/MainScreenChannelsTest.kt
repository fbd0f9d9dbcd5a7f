/*
 * Drives MainActivity's method channels from the Dart side through DartSide and checks what
 * happens on the platform side. The tests cover the overlay permission query and its settings
 * intent, the immersive flag and how focus re-applies it, volume keys that are forwarded only
 * while enabled, and orientation set by channel call or by broadcast. Each test gets its own
 * created activity, and DartSide talks to that activity's flutter engine.
 */
package com.selvarix.mengman

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.provider.Settings
import android.view.KeyEvent
import bytes.JsonMethodCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainScreenChannelsTest {
    /**
     * Only create() runs, so the activity is neither started nor resumed; the channels are already
     * registered at this point.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).create()
    private val activity = controller.get()
    private val dart = DartSide(activity)
    private fun call(ch: String, method: String, args: Any? = null) = dart.call("com.selvarix.mengman/$ch", method, args)

    @Test
    fun settingsChannel() {
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, call("settings", "canDrawOverlays").result)
        call("settings", "openOverlaySettings")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:com.selvarix.mengman", intent.dataString)
        val decor = activity.window.decorView
        call("settings", "setImmersive", mapOf("enabled" to false))
        activity.onWindowFocusChanged(true)
        // With immersive off, regaining focus leaves none of the 5890 flag bits set.
        assertEquals(0, decor.systemUiVisibility and 5890)
        call("settings", "setImmersive", mapOf("enabled" to true))
        assertEquals(5890, decor.systemUiVisibility and 5890)
        // Clearing the flags by hand and then regaining focus shows that the enabled setting is
        // applied again on every focus gain, not just at the channel call.
        decor.systemUiVisibility = 0
        activity.onWindowFocusChanged(true)
        assertEquals(5890, decor.systemUiVisibility and 5890)
        // A non-boolean enabled value is rejected with an error code rather than coerced.
        assertEquals("INVALID_ARGUMENT", call("settings", "setImmersive", mapOf("enabled" to "on")).errorCode)
    }

    @Test
    fun volumeKeysGoToTheListenerWhileEnabled() {
        val events = ArrayList<Any?>()
        // Replaces the Dart-side handler so that each event sent on the volume key channel is
        // decoded and its first list element recorded.
        dart.messenger.setMessageHandler("com.selvarix.mengman/volume_keys") { m, _ ->
            events.add((JsonMethodCodec.decodeMessage(m) as List<*>)[0])
        }
        val up = KeyEvent(KeyEvent.ACTION_DOWN, 24)
        call("volume_config", "setEnabled", mapOf("enabled" to true))
        call("volume_keys", "listen")
        // With the config enabled and a listener set, both keys are consumed and produce the up
        // and down events.
        assertTrue(activity.onKeyDown(24, up))
        assertTrue(activity.onKeyDown(25, KeyEvent(KeyEvent.ACTION_DOWN, 25)))
        call("volume_keys", "cancel")
        // After cancel the key is still consumed because the config remains enabled, but the final
        // event list shows that nothing more reaches the listener.
        assertTrue(activity.onKeyDown(24, up))
        call("volume_config", "setEnabled", mapOf("enabled" to false))
        // Once the config is disabled, onKeyDown returns false and the key falls through to
        // default handling.
        assertFalse(activity.onKeyDown(24, up))
        assertEquals(listOf("up", "down"), events)
    }

    @Test
    fun rotationByChannelAndBroadcastUntilDestroyed() {
        call("rotation_control", "setOrientation", mapOf("orientation" to 0))
        assertEquals(0, activity.requestedOrientation)
        // A landscape configuration change keeps the same activity instance, so the broadcast
        // receiver it registered stays in place.
        controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = ORIENTATION_LANDSCAPE })
        assertSame(activity, controller.get())
        val broadcast = Intent("com.selvarix.mengman.SET_ORIENTATION").putExtra("orientation", 1)
        activity.sendBroadcast(broadcast)
        // Broadcast delivery runs through the looper, so the test idles before checking; the
        // orientation value 1 is applied as given.
        dart.idle()
        assertEquals(1, activity.requestedOrientation)
        // After destroy the receiver no longer reacts: the later broadcast carrying 0 leaves the
        // orientation at 1.
        controller.destroy()
        activity.sendBroadcast(broadcast.putExtra("orientation", 0))
        dart.idle()
        assertEquals(1, activity.requestedOrientation)
    }

    /**
     * A method the channel does not know is answered with notImplemented rather than an error.
     */
    @Test
    fun unknownMethodIsNotImplemented() = assertTrue(call("rotation_control", "spin").notImplemented)
}
