/*
 * Builds Handlers that post asynchronous messages where the platform allows it. It also eagerly
 * creates one wrapped main-looper handler when the companion is initialized.
 */
package mainhandler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

    abstract class MainHandlerCompat {
    companion object {
        @Volatile
        private var choreographer: Choreographer? = null
        /**
         * If reflection fails here, the wrapper is left null.
         */
        private val mainHandlerWrapper: HandlerWrapper? = runCatching {
            HandlerWrapper(createHandler(Looper.getMainLooper()))
        }.getOrNull()

        // creates an asynchronous Handler where the platform allows it
        @JvmStatic
        fun createHandler(looper: Looper): Handler {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val createAsync = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                return createAsync.invoke(null, looper) as Handler
            }
            // Below API 28, the code uses the constructor with (Looper, Callback, boolean) if it
            // exists.
            val asyncConstructor = try {
                Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        java.lang.Boolean.TYPE
                )
            } catch (e: NoSuchMethodException) {
                // The fallback posts ordinary synchronous messages.
                return Handler(looper)
            }
            return asyncConstructor.newInstance(looper, null, true)
        }

    }
}
