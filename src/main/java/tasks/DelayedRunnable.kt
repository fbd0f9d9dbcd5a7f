package tasks

import android.view.ViewGroup
import app.bridatec.bridge.ReplyHandler
import com.selvarix.mengman.MainActivity

/**
 * Work posted to the main thread; [kind] selects it. 1 is the not-implemented reply posted by
 * ReplyHandler kind 0 ([target] is that wrapper, its callback the inner handler); 4 takes
 * MainActivity's splash view away ([target] is the activity).
 */
class DelayedRunnable(
    private val target: Any?,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            1 -> ((target as ReplyHandler).callback as ReplyHandler).notImplemented()
            4 -> {
                val activity = target as MainActivity
                val splash = activity.splashView ?: return
                // A short fade, then the view leaves the layout and the field is cleared.
                splash.animate().alpha(0f).setDuration(SPLASH_FADE_MS).withEndAction {
                    (splash.parent as? ViewGroup)?.removeView(splash)
                    if (activity.splashView === splash) {
                        activity.splashView = null
                    }
                }.start()
            }
        }
    }

    companion object {
        /** How long the splash takes to fade out, in milliseconds. */
        const val SPLASH_FADE_MS = 300L
    }
}
