package routing

import app.bridatec.audio.AudioDeviceCallbackAdapter

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

/**
 * The input devices present, kept by AudioDeviceCallbackAdapter (kind 1) between [start] and
 * [stop]; the adapter starts Bluetooth SCO while a SCO input is among them and stops it after.
 */
class AudioRouteState(context: Context) {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val devices = ArrayList<AudioDeviceInfo>()
    private val callback = AudioDeviceCallbackAdapter(this, 1)

    fun start() {
        // A null handler delivers the callbacks on the main looper.
        audioManager.registerAudioDeviceCallback(callback, null)
    }

    fun stop() {
        audioManager.unregisterAudioDeviceCallback(callback)
        // Registering again reports every present device anew.
        devices.clear()
    }
}
