/*
 * Runs the shared VoiceJobs tests with the voice base URL blank, so the plugin uses the bundled
 * models, and checks what local synthesis sends to the audio output. For the whole class, the
 * CountingAudioTrack shadow replaces AudioTrack. It tallies the float samples written, moves a
 * simulated playback head in real time, and on release records how many written samples had not
 * yet played.
 */
package app.brividor.companion

import android.media.AudioTrack
import com.getcapacitor.JSObject
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import standin.DebianSpeech

/** With BRIVIDOR_API_BASE_URL blank: the bundled models, and speakText, conversation and dictation through local Sherpa. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocalVoiceJobsTest.CountingAudioTrack::class])
class LocalVoiceJobsTest : VoiceJobs(cloudVoice = false) {
    /** Counts the samples that reach AudioTrack, plays them in real time from play(), and counts those a release cuts off. */
    @Implements(AudioTrack::class)
    class CountingAudioTrack : ShadowAudioTrack() {
        companion object {
            /**
             * These counters are static, so the totals span every track instance, and a test must
             * reset them before measuring.
             */
            val samplesWritten = AtomicInteger()
            val samplesCutOff = AtomicInteger()
        }

        @RealObject
        private lateinit var track: AudioTrack
        private var written = 0
        private var playStartNanos = 0L

        @Implementation
        protected fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int =
            size.also { samplesWritten.addAndGet(it); written += it }

        @Implementation
        override fun play() {
            playStartNanos = System.nanoTime()
            super.play()
        }

        @Implementation
        override fun getPlaybackHeadPosition(): Int =
            minOf(written.toLong(), (System.nanoTime() - playStartNanos) * track.sampleRate / 1_000_000_000).toInt()

        @Implementation
        fun native_release() {
            // This adds zero when the clip had finished playing before the release, and any
            // positive value means audio was cut off.
            samplesCutOff.addAndGet(written - getPlaybackHeadPosition())
        }
    }

    @Test
    fun loadModelsCopiesTheBundledModelsAndLoadsTheLocalEngines() {
        val loaded = app.call("loadModels").data!!
        assertEquals("offline", loaded.getString("engineMode"))
        assertTrue(loaded.getBoolean("sherpaReady"))
        assertTrue(loaded.getBoolean("available"))
        val models = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "models")
        for (file in listOf("asr/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20/tokens.txt", "tts/vits-melo-tts-zh_en/model.onnx")) {
            assertTrue(file, File(models, file).isFile)
        }
    }

    @Test
    fun speakTextPlaysEachLocalClipOnceAndToItsEnd() {
        assertTrue(app.call("loadModels").resolved)
        CountingAudioTrack.samplesWritten.set(0)
        CountingAudioTrack.samplesCutOff.set(0)
        repeat(2) { assertTrue(app.call("speakText", JSObject().put("text", "你好，今天天气很好。")).resolved) }
        // Each call must write exactly one full clip, so two calls write twice the sample count
        // the reference synthesizer gives for the same text.
        assertEquals(2 * DebianSpeech.synthesize("你好，今天天气很好。", "cmn").samples.size, CountingAudioTrack.samplesWritten.get())
        // The second clip's track replaced the first only after the first had played out.
        assertEquals(0, CountingAudioTrack.samplesCutOff.get())
        assertEquals("sherpa_local", app.call("isAvailable").data!!.getString("lastTtsPath"))
    }
}
