package logging

import android.util.Log

/** Writes the web pages' console messages to the Android log. */
object Logger {
    private const val TAG = "Logger"

    fun log(message: String) {
        Log.d(TAG, message)
    }
}
