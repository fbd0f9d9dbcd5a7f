/*
 * Checks MainActivity's launch under Robolectric. Right after onCreate, a visible splash image is
 * on screen, and every listed platform channel already has a handler on the engine's DartExecutor.
 * Once the lifecycle reaches visible and the main looper runs two seconds of virtual time, the
 * splash is gone from both the activity field and its parent view.
 */
package com.selvarix.mengman

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    /**
     * Each suffix is joined onto the package prefix, so settings becomes
     * com.selvarix.mengman/settings.
     */
    private val channels = listOf(
        "settings", "location", "media_scanner", "audio_processor", "startup_overlay", "volume_config",
        "volume_keys", "wechat_auth", "pay", "customer_service", "rotation_control", "rotation_ball",
    ).map { "com.selvarix.mengman/$it" }

    @Test
    fun startsWithSplashAndRegistersEveryChannel() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        val splash = activity.splashView
        assertNotNull(splash)
        assertEquals(View.VISIBLE, splash!!.visibility)
        // The splash image must be built from this exact drawable resource id.
        assertEquals(2131165546, shadowOf(splash.drawable).createdFromResId)
        val messenger = activity.flutterEngine!!.dartExecutor
        for (channel in channels) assertTrue(channel, messenger.hasHandler(channel))

        controller.start().resume().visible()
        // The splash is still present until start, resume and visible have run and the looper has
        // advanced two seconds.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(activity.splashView)
        assertNull(splash.parent)
    }
}
