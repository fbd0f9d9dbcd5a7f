package app.bridatec.audio

import android.media.AudioDeviceInfo
import android.os.Build

/** Turns an audio device into the map the Dart side receives. */
object AudioDeviceMapper {
    /**
     * id, type (an AudioDeviceInfo.TYPE_* value), productName, isSource (an input), isSink (an
     * output) and, from API 28, address (empty when the device has none).
     */
    fun encode(device: AudioDeviceInfo): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        map["id"] = device.id
        map["type"] = device.type
        map["productName"] = device.productName?.toString()
        map["isSource"] = device.isSource
        map["isSink"] = device.isSink
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            map["address"] = device.address
        }
        return map
    }
}
