package channels

import android.util.Log

/** Logs the errors of the channels to the Dart side. */
object PigeonLogger {
    private const val TAG = "PigeonLogger"

    fun error(code: String, message: String?, details: Any?) {
        Log.e(TAG, "$code: $message, details: $details")
    }
}
