package app.bridatec.audio

import routing.AudioRouteState

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo

    /**
     * kind 0 reports device changes to an AudioEventChannel. Any other kind keeps
     * AudioRouteState.devices up to date and starts or stops Bluetooth SCO.
     */
    class AudioDeviceCallbackAdapter(
        val target: Any?,
        val kind: Int,
    ) : AudioDeviceCallback() {

        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            when (kind) {
                0 -> {
                    val list = ArrayList<Any?>()
                    for (info in addedDevices) {
                        list.add(AudioDeviceMapper.encode(info))
                    }
                    // The list is wrapped in a one-element array so the channel receives all the
                    // devices as a single argument.
                    val os = arrayOf<Any?>(list)
                    (target as AudioEventChannel).emit("onAudioDevicesAdded", os)
                }
                else -> {
                    var audioRouteState = target as AudioRouteState
                    val existing = audioRouteState.devices
                    // Track input devices only, leaving out types 18, 25 and 28.
                    val list = ArrayList<AudioDeviceInfo>()
                    for (o in addedDevices.asList()) {
                        val info = o as AudioDeviceInfo
                        if (info.isSource() && info.type != 18 && info.type != 25 && info.type != 28) {
                            list.add(info)
                        }
                    }
                    existing.addAll(list)
                    // Start SCO once a Bluetooth SCO device (type 7) is present.
                    if (audioRouteState.devices.any { (it as AudioDeviceInfo).type == 7 }) {
                        // The check covers every tracked device, not just the new ones. So any
                        // later addition retries SCO while a type-7 device is tracked and SCO is
                        // off.
                        val audioManager = audioRouteState.audioManager
                        // SCO is started only when it is usable off call and not already on. The
                        // return ends the callback.
                        if (!audioManager.isBluetoothScoAvailableOffCall() || audioManager.isBluetoothScoOn()) {
                            return
                        }
                        audioManager.startBluetoothSco()
                    }
                }
            }
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            when (kind) {
                0 -> {
                    val list = ArrayList<Any?>()
                    for (info in removedDevices) {
                        list.add(AudioDeviceMapper.encode(info))
                    }
                    val os = arrayOf<Any?>(list)
                    (target as AudioEventChannel).emit("onAudioDevicesRemoved", os)
                }
                else -> {
                    var audioRouteState = target as AudioRouteState
                    val existing = audioRouteState.devices
                    val filtered = ArrayList<AudioDeviceInfo>()
                    for (o in removedDevices.asList()) {
                        val info = o as AudioDeviceInfo
                        // This must stay the same filter as in onAudioDevicesAdded; otherwise a
                        // device could be added but never removed.
                        if (info.isSource() && info.type != 18 && info.type != 25 && info.type != 28) {
                            filtered.add(info)
                        }
                    }
                    // removeAll with a set drops every tracked entry equal to a reported device.
                    val removedSet = filtered.toSet()
                    existing.removeAll(removedSet)
                    // Stop SCO once no Bluetooth SCO device (type 7) is left.
                    if (audioRouteState.devices.any { (it as AudioDeviceInfo).type == 7 }) {
                        return
                    }
                    val audioManager = audioRouteState.audioManager
                    // stopBluetoothSco is called only when SCO is on and no type-7 device is left.
                    if (audioManager.isBluetoothScoOn()) {
                        audioManager.stopBluetoothSco()
                    }
                }
            }
        }
    }
