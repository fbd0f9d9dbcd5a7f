/*
 * Checks that MainHandlerCompat.createHandler returns a handler on the given looper whose sent
 * messages are marked asynchronous and run once the looper idles.
 */
package mainhandler

import android.os.Looper
import android.os.Message
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainHandlerCompatTest {
    @Test
    fun createdHandlerRunsPostedWorkAsynchronously() {
        var ran = false
        val handler = MainHandlerCompat.createHandler(Looper.getMainLooper())
        val message = Message.obtain(handler) { ran = true }
        handler.sendMessage(message)
        // The message is already marked asynchronous after sendMessage, before the looper has run
        // it.
        assertTrue(message.isAsynchronous)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ran)
    }
}
