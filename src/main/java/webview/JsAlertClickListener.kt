package webview

import android.content.DialogInterface
import android.webkit.JsResult

/** The button of a JavaScript alert's dialog: it confirms the alert. [kind] is 0, the alert. */
class JsAlertClickListener(val jsResult: JsResult, val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        jsResult.confirm()
    }
}
