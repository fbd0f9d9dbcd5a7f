package sdkweb

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView

/** The activity that shows an SDK page, and the title bar over the page. */
class WebViewHost(val activity: Activity) {
    /** A bar whose [title] shows the page's title. */
    class TitleBar(context: Context) : FrameLayout(context) {
        val title = TextView(context)

        init {
            addView(title)
        }
    }

    val titleBar = TitleBar(activity)
}
