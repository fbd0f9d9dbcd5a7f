package app.bridatec.audio

import android.content.Context
import android.media.AudioManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Reports audio devices coming and going to the Dart side: from creation until [stop] its
 * AudioDeviceCallbackAdapter (kind 0) calls [emit] with "onAudioDevicesAdded" or
 * "onAudioDevicesRemoved" and the encoded devices.
 */
class AudioEventChannel(messenger: BinaryMessenger, context: Context) {
    val channel = MethodChannel(messenger, CHANNEL_NAME)
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val callback = AudioDeviceCallbackAdapter(this, 0)

    init {
        // A null handler delivers the callbacks on the main looper.
        audioManager.registerAudioDeviceCallback(callback, null)
    }

    /**
     * Invokes [method] on the Dart side. A one-element [arguments] is passed as its single element
     * (the device list); more elements are passed as a list.
     */
    fun emit(method: String, arguments: Array<Any?>) {
        channel.invokeMethod(method, if (arguments.size == 1) arguments[0] else arguments.toList())
    }

    fun stop() {
        audioManager.unregisterAudioDeviceCallback(callback)
    }

    companion object {
        const val CHANNEL_NAME = "com.selvarix.mengman/audio_devices"
    }
}
