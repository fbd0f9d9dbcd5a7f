package headers

import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel
import com.selvarix.mengman.MainActivity

/**
 * Kind 9 is the volume-keys stream of [activity]: while the Dart side listens, its event sink is
 * MainActivity.volumeKeyHandler, which onKeyDown hands "up" and "down" to.
 */
class VolumeKeysStreamHandler(
    private val activity: MainActivity,
    private val kind: Int,
) : EventChannel.StreamHandler {

    override fun onListen(arguments: Any?, events: EventSink) {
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
