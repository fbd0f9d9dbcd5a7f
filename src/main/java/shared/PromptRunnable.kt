package shared

import android.app.AlertDialog
import android.webkit.JsPromptResult
import android.widget.EditText
import webview.MultiModeWebChromeClient
import webview.ProgressView

/**
 * Asks for the answer to a JavaScript prompt in a dialog on the ProgressView's context: OK
 * confirms the prompt with the text typed (also left in answer[0]), cancel cancels it.
 */
class PromptRunnable(
    val client: MultiModeWebChromeClient,
    val message: String,
    val result: JsPromptResult,
    val answer: Array<String>,
) : Runnable {
    override fun run() {
        val context = (client.host as ProgressView).context
        val input = EditText(context)
        input.setText(answer[0])
        AlertDialog.Builder(context)
            .setMessage(message)
            .setView(input)
            .setPositiveButton("ok") { _, _ ->
                answer[0] = input.text.toString()
                result.confirm(answer[0])
            }
            .setNegativeButton("cancel") { _, _ -> result.cancel() }
            // Like the alert, it closes only through its buttons, so the prompt is always answered.
            .setCancelable(false)
            .show()
    }
}
