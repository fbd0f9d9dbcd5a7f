/*
 * A runnable example that builds MainActivity fully with setup() and prints its view tree. It then
 * reports for each listed channel whether the engine's DartExecutor has a handler, and prints one
 * reply from the settings channel. It asserts nothing; all output goes to standard out.
 */
package com.selvarix.mengman

import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start: launches MainActivity in its host and prints the screen, whether each channel has a handler, and one reply. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // setup() drives the activity through create, start and resume, so the printed tree is the
        // resumed screen.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity started; the screen holds:")
        printViews(activity.window.decorView, "  ")
        val dart = DartSide(activity)
        for (name in listOf("settings", "location", "media_scanner", "audio_processor", "startup_overlay",
            "volume_config", "wechat_auth", "pay", "customer_service", "rotation_control", "rotation_ball")) {
            // Reports only whether a handler is registered; no message is sent on that channel.
            val held = activity.flutterEngine!!.dartExecutor.hasHandler("com.selvarix.mengman/$name")
            println("channel $name: " + if (held) "handler set" else "no handler")
        }
        println("settings.canDrawOverlays -> " + dart.call("com.selvarix.mengman/settings", "canDrawOverlays").result)
    }

    /**
     * Walks the tree depth first, printing each view on its own line with two more spaces of
     * indent per level and marking views that are not visible as hidden.
     */
    private fun printViews(view: View, indent: String) {
        println(indent + view.javaClass.simpleName + (if (view.visibility == View.VISIBLE) "" else " (hidden)"))
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }
}
