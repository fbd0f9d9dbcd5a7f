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
         * This is null if handler creation throws.
         */
        private val mainHandlerWrapper: HandlerWrapper? = runCatching {
            HandlerWrapper(createHandler(Looper.getMainLooper()))
        }.getOrNull()

        // creates an asynchronous Handler where the platform allows it
        @JvmStatic
        fun createHandler(l: Looper): Handler {
            // From API 28 Handler.createAsync is looked up and called reflectively.
            if (Build.VERSION.SDK_INT >= 28) {
                val m = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                return m.invoke(null, l) as Handler
            }
            // Earlier releases try the hidden async constructor; if it is absent, a plain
            // synchronous Handler is returned.
            val c = try {
                Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        java.lang.Boolean.TYPE
                )
            } catch (e: NoSuchMethodException) {
                return Handler(l)
            }
            return c.newInstance(l, null, true)
        }

    }
}
