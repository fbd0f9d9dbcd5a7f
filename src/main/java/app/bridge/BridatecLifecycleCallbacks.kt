/*
 * Applies a transparent, edge-to-edge status-bar style with a top padding to the chat activity
 * each time it is created, started or resumed. The activity is matched by class name, and other
 * activities pass through untouched. The callbacks unregister themselves from the Application once
 * that activity is finally destroyed.
 */
package app.bridge

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.os.Bundle
import android.view.View

internal class BridatecLifecycleCallbacks(
    private val application: Application?
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        applyBridatecWindowStyle(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        applyBridatecWindowStyle(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        applyBridatecWindowStyle(activity)
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (activity.javaClass.name == "com.fh.lib_androidchatwootweb.BridatecActivity" && !activity.isChangingConfigurations) {
            // Kept while the chat is recreated (a rotation), so the new instance is styled too.
            // With a null application this callback is never removed.
            application?.unregisterActivityLifecycleCallbacks(this)
        }
    }

    companion object {
        @JvmStatic
        fun applyBridatecWindowStyle(activity: Activity) {
            // The class is compared by its name string, so a subclass or a class with another name
            // is not styled.
            if (activity.javaClass.name != "com.fh.lib_androidchatwootweb.BridatecActivity") {
                return
            }
            activity.window.statusBarColor = Color.TRANSPARENT
            // LAYOUT_FULLSCREEN lets content draw under the now transparent status bar, and
            // LIGHT_STATUS_BAR asks for dark status icons on it.
            activity.window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                )
            val root = activity.window.decorView.rootView
            // This is 40 dp converted to pixels, e.g. 110 px at a density of 2.75; toInt drops any
            // fraction.
            val paddingPx = (40 * activity.resources.displayMetrics.density).toInt()
            // The padding is posted, so it is set later from the view's message queue. Because
            // setPadding replaces rather than adds, the repeated calls from create, start and
            // resume all leave the same single top padding.
            root.post {
                root.setPadding(0, paddingPx, 0, 0)
            }
        }
    }
}
