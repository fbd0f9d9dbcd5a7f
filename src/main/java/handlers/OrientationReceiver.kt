package handlers

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Kind 0 applies the com.selvarix.mengman.SET_ORIENTATION broadcast, which the rotation ball
 * sends: its int extra "orientation" (an ActivityInfo value) becomes the activity's requested
 * orientation. A broadcast without the extra changes nothing.
 */
class OrientationReceiver(
    private val activity: Activity,
    private val kind: Int,
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            0 -> {
                if (intent?.action != "com.selvarix.mengman.SET_ORIENTATION" || !intent.hasExtra("orientation")) {
                    return
                }
                activity.requestedOrientation = intent.getIntExtra("orientation", activity.requestedOrientation)
            }
        }
    }
}
