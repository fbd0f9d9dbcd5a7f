/*
 * Tests AudioRouteState, which watches input devices on the AudioManager it gets from its context
 * and turns the Bluetooth SCO link on while an SCO input is present. The context wrapper gives it
 * an AudioManager whose start and stop calls only flip isBluetoothScoOn, so the tests read that
 * flag. Meanwhile the shadow adds and removes devices and fires the device callbacks.
 */
package routing

import android.content.Context
import android.content.ContextWrapper
import android.media.AudioManager
import app.bridatec.audio.device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioRouteStateTest {
    /** The platform's SCO link: starting turns it on, stopping off. */
    private val audio = object : AudioManager(getApplication()) {
        override fun startBluetoothSco() { isBluetoothScoOn = true }
        override fun stopBluetoothSco() { isBluetoothScoOn = false }
    }
    private val shadow = shadowOf(audio)
    /**
     * Only the audio service is redirected; every other service comes from the application.
     */
    private val state = AudioRouteState(object : ContextWrapper(getApplication()) {
        override fun getSystemService(name: String): Any? =
            if (name == Context.AUDIO_SERVICE) audio else super.getSystemService(name)
    })

    @Test
    fun scoInputStartsScoAndItsRemovalStopsItOtherInputsLeaveItAlone() {
        // SCO is marked usable off call, so an SCO input may start the link.
        shadow.setIsBluetoothScoAvailableOffCall(true)
        state.start()
        val mic = device(15, 1)
        val submix = device(25, 2)
        val sco = device(7, 3)
        shadow.addInputDevice(mic, true)
        shadow.addInputDevice(submix, true)
        // The mic and submix inputs do not start the link.
        assertFalse(audio.isBluetoothScoOn)
        shadow.addInputDevice(sco, true)
        assertTrue(audio.isBluetoothScoOn)
        // The tracked list holds the mic and SCO inputs, but not the submix.
        assertEquals(listOf(mic, sco), state.devices)
        shadow.removeInputDevice(mic, true)
        // Removing another input leaves the link on; only removing the SCO input stops it.
        assertTrue(audio.isBluetoothScoOn)
        shadow.removeInputDevice(sco, true)
        assertFalse(audio.isBluetoothScoOn)
    }

    @Test
    fun scoIsLeftOffWhenUnusableOffCallOrAnOutputOrStopped() {
        state.start()
        val sco = device(7, 1)
        shadow.addInputDevice(sco, true)
        // While SCO is not available off call, an SCO input is ignored.
        assertFalse(audio.isBluetoothScoOn)
        shadow.removeInputDevice(sco, true)
        shadow.setIsBluetoothScoAvailableOffCall(true)
        // An SCO device added as an output does not start the link.
        shadow.addOutputDevice(device(7, 2, role = 2), true)
        assertFalse(audio.isBluetoothScoOn)
        state.stop()
        shadow.addInputDevice(device(7, 3), true)
        // After stop, further device changes have no effect.
        assertFalse(audio.isBluetoothScoOn)
    }
}
