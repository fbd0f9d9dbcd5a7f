/*
 * Checks that AudioEventChannel reports input devices to the Dart side as method calls on its
 * channel name and stops reporting once stop() is called. The device helper builds a Robolectric
 * AudioDeviceInfo and then sets its port's role and handle id by reflection, because the builder
 * only sets the type.
 */
package app.bridatec.audio

import android.media.AudioDeviceInfo
import android.media.AudioManager
import bytes.JsonMethodCodec
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.setField

/** A device with its own id; [role] 1 is an input (source), 2 an output. */
fun device(type: Int, id: Int, role: Int = 1): AudioDeviceInfo =
    AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
        // Reflection reaches the private port fields; the id set on the handle comes back to the
        // Dart side as id=4 in the encoded device list.
        val port = getField<Any>(it, "mPort")
        setField(port, "mRole", role)
        setField(getField<Any>(port, "mHandle"), "mId", id)
    }

@RunWith(RobolectricTestRunner::class)
class AudioEventChannelTest {
    @Test
    fun addedAndRemovedDevicesReachDartSideUntilStopped() {
        val executor = DartExecutor()
        val calls = ArrayList<String>()
        // Records every call the channel sends as "method arguments", decoded with the JSON method
        // codec, so the order of calls can be compared as strings.
        executor.dartSide.setMessageHandler(AudioEventChannel.CHANNEL_NAME) { m, _ ->
            JsonMethodCodec.decodeMethodCall(m).let { calls.add("${it.method} ${it.arguments}") }
        }
        val channel = AudioEventChannel(executor, getApplication())
        val audio = shadowOf(getApplication().getSystemService(AudioManager::class.java))
        val sco = device(7, 4)
        audio.addInputDevice(sco, true)
        audio.removeInputDevice(sco, true)
        channel.stop()
        // Adding the device again after stop() must produce no call; if the listener were still
        // registered, a fourth entry would appear.
        audio.addInputDevice(sco, true)
        val encoded = "[{id=4, type=7, productName=robolectric, isSource=true, isSink=false, address=}]"
        // Exactly three calls are expected: an empty onAudioDevicesAdded that arrives before sco
        // is added, then the add and the removal, each listing the device's fields.
        assertEquals(listOf("onAudioDevicesAdded []", "onAudioDevicesAdded $encoded", "onAudioDevicesRemoved $encoded"), calls)
    }
}
