/*
 * Relays audio device add and remove events to one of two targets chosen by kind. Kind 0 encodes
 * each device with AudioDeviceMapper.encode and emits the batch on an AudioEventChannel, using the
 * callback's own name as the event name. Any other kind treats target as an AudioRouteState. It
 * keeps that state's devices collection in step with the filtered input devices, and starts or
 * stops Bluetooth SCO on its AudioManager depending on whether a SCO device is still tracked.
 * target is cast inside each callback, so a target of the wrong type for kind fails with a
 * ClassCastException only when an event arrives.
 */
package app.bridatec.audio

import routing.AudioRouteState

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo

    /**
     * target is untyped; its required type is fixed by kind and checked only by the casts in the
     * two callbacks.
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
                    // The list is wrapped as one argument, so two added devices reach the channel
                    // as a single argument holding a two-element list.
                    val arguments = arrayOf<Any?>(list)
                    (target as AudioEventChannel).emit("onAudioDevicesAdded", arguments)
                }
                else -> {
                    val audioRouteState = target as AudioRouteState
                    val existing = audioRouteState.devices
                    // Input devices only, leaving out telephony, remote submix and echo reference.
                    val list = ArrayList<AudioDeviceInfo>()
                    for (info in addedDevices) {
                        if (info.isSource() && info.type != AudioDeviceInfo.TYPE_TELEPHONY &&
                            info.type != AudioDeviceInfo.TYPE_REMOTE_SUBMIX &&
                            info.type != AudioDeviceInfo.TYPE_ECHO_REFERENCE
                        ) {
                            list.add(info)
                        }
                    }
                    // existing is the same object as audioRouteState.devices, so the check below
                    // already sees the new devices.
                    existing.addAll(list)
                    // Start SCO once a Bluetooth SCO device is present.
                    if (audioRouteState.devices.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }) {
                        // The check covers every tracked device, not just the new ones. So any
                        // later addition retries SCO while such a device is tracked and SCO is
                        // off.
                        val audioManager = audioRouteState.audioManager
                        // Returning here skips the start when the platform cannot run SCO outside
                        // a call, or when SCO is already on, so a second startBluetoothSco is
                        // never requested while SCO is running.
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
                    val arguments = arrayOf<Any?>(list)
                    (target as AudioEventChannel).emit("onAudioDevicesRemoved", arguments)
                }
                else -> {
                    val audioRouteState = target as AudioRouteState
                    val existing = audioRouteState.devices
                    // Removals use the same filter as additions, so output devices and the
                    // excluded types, which were never tracked, are not looked for.
                    val filtered = ArrayList<AudioDeviceInfo>()
                    for (info in removedDevices) {
                        if (info.isSource() && info.type != AudioDeviceInfo.TYPE_TELEPHONY &&
                            info.type != AudioDeviceInfo.TYPE_REMOTE_SUBMIX &&
                            info.type != AudioDeviceInfo.TYPE_ECHO_REFERENCE
                        ) {
                            filtered.add(info)
                        }
                    }
                    // Removal relies on AudioDeviceInfo equality between the removed devices and
                    // the tracked ones.
                    val removedSet = filtered.toSet()
                    existing.removeAll(removedSet)
                    // Stop SCO once no Bluetooth SCO device is left.
                    if (audioRouteState.devices.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }) {
                        // Removing a wired microphone while a SCO headset is still tracked ends
                        // here and leaves SCO running.
                        return
                    }
                    val audioManager = audioRouteState.audioManager
                    // stopBluetoothSco is called only when SCO is on and no such device is left.
                    if (audioManager.isBluetoothScoOn()) {
                        audioManager.stopBluetoothSco()
                    }
                }
            }
        }
    }
