package headers

import bytes.EventEmitter
import channels.StreamChannel
import com.selvarix.mengman.MainActivity

/**
 * Kind 9 is the volume-keys stream of [activity]: while the Dart side listens, its emitter is
 * MainActivity.volumeKeyHandler, which onKeyDown hands "up" and "down" to.
 */
class HeadersBuilder(
    private val activity: MainActivity,
    private val kind: Int,
) : StreamChannel.StreamHandler {

    override fun onListen(arguments: Any?, events: EventEmitter) {
        when (kind) {
            9 -> activity.volumeKeyHandler = events
        }
    }

    override fun onCancel(arguments: Any?) {
        when (kind) {
            9 -> activity.volumeKeyHandler = null
        }
    }
}
