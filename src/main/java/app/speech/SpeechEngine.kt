package app.speech

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Speech synthesis on the platform's TextToSpeech engine. Each call starts an engine, writes the
 * spoken text into a file in the app's cache folder and shuts the engine down again.
 */
object SpeechEngine {
    /** The application context engines are made with; the audio processor channel sets it. */
    @Volatile
    var context: Context? = null

    /** How long the engine may take to start, in seconds. */
    const val INIT_TIMEOUT_SECONDS = 10L

    /** How long one synthesis may take, in seconds. */
    const val SYNTHESIS_TIMEOUT_SECONDS = 30L

    /**
     * Speaks [text] with the engine's voice named [voice] (the engine's default voice when it has
     * none of that name) at [pitch] and [speed] (1.0 is normal) into a new file in the cache
     * folder, and returns that file's path. It blocks until the file is written, so it must not
     * run on the main thread, where the engine reports back. An engine that does not start, fails,
     * or does not finish in time throws.
     */
    fun speak(pitch: Double, speed: Double, text: String, voice: String): String {
        check(Looper.myLooper() != Looper.getMainLooper()) { "speak must not run on the main thread" }
        val context = this.context ?: throw IllegalStateException("SpeechEngine has no context")
        val initStatus = AtomicInteger(TextToSpeech.ERROR)
        val initialized = CountDownLatch(1)
        val tts = TextToSpeech(context) { status ->
            initStatus.set(status)
            initialized.countDown()
        }
        try {
            if (!initialized.await(INIT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw IllegalStateException("The speech engine did not start")
            }
            if (initStatus.get() != TextToSpeech.SUCCESS) {
                throw IllegalStateException("The speech engine failed to start: " + initStatus.get())
            }
            tts.voices?.firstOrNull { it.name == voice }?.let { tts.voice = it }
            tts.setPitch(pitch.toFloat())
            tts.setSpeechRate(speed.toFloat())

            val utteranceId = UUID.randomUUID().toString()
            val file = File(context.cacheDir, "speech_$utteranceId.wav")
            val finished = CountDownLatch(1)
            // Stays null when the utterance is done; holds the reason when it fails.
            val failure = AtomicReference<String?>(null)
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}

                override fun onDone(id: String?) {
                    if (id == utteranceId) finished.countDown()
                }

                @Deprecated("Deprecated in Java")
                override fun onError(id: String?) {
                    onError(id, TextToSpeech.ERROR)
                }

                override fun onError(id: String?, errorCode: Int) {
                    if (id == utteranceId) {
                        failure.set("Speech synthesis failed: $errorCode")
                        finished.countDown()
                    }
                }

                override fun onStop(id: String?, interrupted: Boolean) {
                    if (id == utteranceId) {
                        failure.set("Speech synthesis was stopped")
                        finished.countDown()
                    }
                }
            })
            if (tts.synthesizeToFile(text, Bundle(), file, utteranceId) != TextToSpeech.SUCCESS) {
                throw IllegalStateException("The speech engine refused the text")
            }
            if (!finished.await(SYNTHESIS_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                file.delete()
                throw IllegalStateException("Speech synthesis did not finish")
            }
            failure.get()?.let {
                file.delete()
                throw IllegalStateException(it)
            }
            return file.absolutePath
        } finally {
            tts.shutdown()
        }
    }
}
