/*
 * Drives SystemTtsEngine and OfflineTtsEngine as a caller would under Robolectric. speak runs as a
 * coroutine on the Main dispatcher, which only makes progress while the test idles the main
 * looper. pumpUntilDone also plays the device's engine by firing onInit with SUCCESS once. Each
 * engine's status callback appends to statuses, so tests can check which messages were shown.
 */
package app.brividor.companion.voice.tts

import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import java.nio.file.Files
import java.time.Duration
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** SystemTtsEngine.speak, and OfflineTtsEngine.synthesizeAndPlay with saveLastAsWav, as a caller uses them. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class TtsEnginesTest {
    private val statuses = mutableListOf<String>()

    /**
     * Once this is true, pumpUntilDone stops answering onInit; setting it up front leaves init for
     * the test to answer itself.
     */
    private var initialised = false

    private fun <T> pumpUntilDone(result: Deferred<T>): T {
        // The pump allows at most 300 rounds of 100 ms of looper time, 30 s in all, before giving
        // up.
        repeat(300) {
            if (result.isCompleted) return result.getCompleted()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // onInit never fires by itself under Robolectric: the device's engine answers here.
            val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
            if (tts != null && !initialised) {
                initialised = true
                shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
            }
        }
        error("speak did not finish")
    }

    private fun speak(engine: SystemTtsEngine, text: String) =
        pumpUntilDone(CoroutineScope(Dispatchers.Main).async { engine.speak(text) })

    @Test
    fun systemTtsSpeaksTheTrimmedTextUntilDone() {
        val engine = SystemTtsEngine(RuntimeEnvironment.getApplication()) { statuses.add(it) }
        assertFalse(speak(engine, "   "))
        // Blank text returns false before any TextToSpeech is created.
        assertNull("blank text starts no engine", ShadowTextToSpeech.getLastTextToSpeechInstance())

        assertTrue(speak(engine, " 你好 "))
        assertEquals("你好", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // The status appears only once, from the single speak that reached the engine.
        assertEquals(listOf("正在使用系统语音"), statuses)
    }

    @Test
    fun systemTtsReleaseEndsAWaitingSpeakWithFalse() {
        lateinit var engine: SystemTtsEngine
        // lateinit lets the status callback refer to the engine it belongs to, and releasing on
        // the first status ends the pending speak with false.
        engine = SystemTtsEngine(RuntimeEnvironment.getApplication()) { engine.release() }
        assertFalse(speak(engine, "你好"))
    }

    @Test
    fun systemTtsEndsAnInterruptedSpeakWithFalse() {
        val engine = SystemTtsEngine(RuntimeEnvironment.getApplication()) { statuses.add(it) }
        assertTrue(speak(engine, "一"))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        val interrupted = CoroutineScope(Dispatchers.Main).async { engine.speak("二") }
        // The looper steps one task at a time only until the second text reaches the engine, so
        // that speak is still waiting when onStop arrives.
        while (tts.lastSpokenText != "二") shadowOf(Looper.getMainLooper()).runOneTask()
        // The device's engine, flushed by a later utterance, reports this one through onStop.
        val id = ShadowTextToSpeech.getLastParams()!!.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID)
        tts.utteranceProgressListener.onStop(id, true)
        assertFalse(pumpUntilDone(interrupted))
    }

    @Test
    fun systemTtsReplacesAFailedEngineOnceForCallsThatWaitOnIt() {
        val engine = SystemTtsEngine(RuntimeEnvironment.getApplication()) { statuses.add(it) }
        // This keeps the pump from touching init, so the test can fail it with ERROR.
        initialised = true
        val failing = CoroutineScope(Dispatchers.Main).async { engine.speak("一") }
        shadowOf(Looper.getMainLooper()).idle()
        val failed = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(failed).onInitListener.onInit(TextToSpeech.ERROR)
        assertFalse(pumpUntilDone(failing))

        // Clearing the flag lets the pump answer SUCCESS for the replacement engine; both
        // concurrent speaks must then succeed, and the failed instance must be shut down.
        initialised = false
        val both = CoroutineScope(Dispatchers.Main).async { listOf(async { engine.speak("二") }, async { engine.speak("三") }).awaitAll() }
        assertEquals(listOf(true, true), pumpUntilDone(both))
        assertTrue("the failed engine is shut down", shadowOf(failed).isShutdown)
    }

    @Test
    fun offlineTtsSynthesizesPlaysAndSavesTheLastResult() {
        val engine = OfflineTtsEngine(RuntimeEnvironment.getApplication()) { statuses.add(it) }
        val wav = File.createTempFile("last", ".wav")
        // Before a load, synthesis returns null and saving has nothing to write, and each failure
        // posts its own status.
        assertNull(engine.synthesizeAndPlay("你好"))
        assertFalse(engine.saveLastAsWav(wav))
        assertEquals(listOf("请先加载模型", "没有可保存的音频，请先合成"), statuses)

        val dir = Files.createTempDirectory("tts").toFile()
        // Three placeholder files with the required names are enough for loadModel to return true
        // here.
        listOf("model.onnx", "lexicon.txt", "tokens.txt").forEach { File(dir, it).writeText("x") }
        assertTrue(engine.loadModel(dir))
        // Blank text is refused with a status instead of being synthesized.
        assertNull(engine.synthesizeAndPlay("  "))
        assertEquals("请输入要合成的文字", statuses.last())

        val stats = engine.synthesizeAndPlay("你好，世界")
        assertNotNull(stats)
        // The clip must be more than half a second long at its reported rate.
        assertTrue(stats!!.numSamples > stats.sampleRate / 2)
        assertTrue(engine.saveLastAsWav(wav))
        // The saved file, read back as WAV, must have exactly the synthesized frame count and
        // sample rate.
        AudioSystem.getAudioInputStream(wav).use { audio ->
            assertEquals(stats.numSamples.toLong(), audio.frameLength)
            assertEquals(stats.sampleRate.toFloat(), audio.format.sampleRate)
        }
    }
}
