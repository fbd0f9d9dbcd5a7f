/*
 * Tests the audio_processor speak method with Robolectric's TextToSpeech shadow. speak creates a
 * TextToSpeech engine; after its init listener reports success, the text is synthesized to a file
 * in the cache dir, and the file's path is the reply. engine waits for that instance because it
 * may appear only after the call returns.
 */
package com.selvarix.mengman

import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AudioProcessorChannelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
    private val dart = DartSide(activity)

    private fun speak(pitch: Any) =
        dart.call("com.selvarix.mengman/audio_processor", "speak", mapOf("text" to "你好", "voice" to "v", "pitch" to pitch))

    private fun engine(): ShadowTextToSpeech {
        await { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @Test
    fun speakAnswersTheSynthesizedFile() {
        val reply = speak(1.5)
        val tts = engine()
        // The synthesize result is primed before onInit is triggered by hand.
        tts.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        await { reply.answered }
        val file = File(reply.result as String)
        // The reply's path is the very file the engine synthesized to, with the text unchanged.
        assertEquals(tts.lastSynthesizeToFile, file)
        assertEquals(activity.cacheDir, file.parentFile)
        assertEquals("你好", tts.lastSynthesizeToFileText)
        // The file exists, and the engine is shut down once it has answered.
        assertTrue(file.exists() && tts.isShutdown)
    }

    @Test
    fun wrongOptionOrEngineFailureAnswersSpeakFailed() {
        // A string pitch is answered SPEAK_FAILED without the test driving any engine; an engine
        // whose init reports ERROR gets the same code.
        val wrong = speak("x")
        await { wrong.answered }
        assertEquals("SPEAK_FAILED", wrong.errorCode)
        val failed = speak(1.5)
        engine().onInitListener.onInit(TextToSpeech.ERROR)
        await { failed.answered }
        assertEquals("SPEAK_FAILED", failed.errorCode)
    }
}
