/*
 * Two independent adapters connect platform callbacks to app code. The first turns a raw Flutter
 * message-channel reply into a Kotlin Result and passes it to the callback it was built with. The
 * second applies system-bar insets to the image preview activity it was given. They share no
 * state, and each acts only when the framework calls it.
 */
package app.bridatec.config

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.fh.lib_androidchatwootweb.BridatecImagePreviewActivity
import io.flutter.plugin.common.BasicMessageChannel
import pigeon.ChannelError

class ReplyCallbackAdapter(
    private val callback: (Result<Unit>) -> Unit
) : BasicMessageChannel.Reply<Any?> {
    /**
     * Any reply that is not a List, including null, is reported as a channel-error failure.
     */
    override fun reply(reply: Any?) {
        if (reply is List<*>) {
            // A reply with more than one element carries an error: code, message, details.
            if (reply.size > 1) {
                // An error reply must have at least three elements: the first two are cast to
                // String, and the third may be null.
                callback(
                    Result.failure(
                        ChannelError(
                            reply[0] as String,
                            reply[1] as String,
                            reply[2] as String?
                        )
                    )
                )
            } else {
                // An empty or single-element list counts as success, for example [null] from a
                // call with no return value.
                callback(Result.success(Unit))
            }
        } else {
            callback(
                Result.failure(
                    ChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.pigeon_newInstance'.",
                        ""
                    )
                )
            )
        }
    }
}

class ToolbarInsetsListener(
    private val activity: BridatecImagePreviewActivity
) : OnApplyWindowInsetsListener {
    // Pads the content above the navigation bar and the toolbar below the status bar.
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val statusBars: Insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
        val navigationBars: Insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
        view.setPadding(0, 0, 0, navigationBars.bottom)
        // Only the top padding is replaced, so the toolbar's own left, right and bottom padding
        // survive repeated inset passes.
        activity.toolbar.setPadding(
            activity.toolbar.paddingLeft,
            statusBars.top,
            activity.toolbar.paddingRight,
            activity.toolbar.paddingBottom
        )
        // The insets are returned unconsumed, so child views still receive them.
        return windowInsets
    }
}
