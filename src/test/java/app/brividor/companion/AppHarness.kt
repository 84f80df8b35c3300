/*
 * Drives MainActivity under Robolectric the way the web page and the device would. endpoints sets
 * JVM-wide system properties, start builds the activity and subscribes to the VoiceChat plugin's
 * events, call sends a method through the Bridge and runs the main looper until an answer arrives,
 * and microphone feeds a PCM array to AudioRecord in real time. The order matters: endpoints comes
 * before start, microphone comes before any recording begins, and destroy comes last, which also
 * clears the microphone source.
 */
package app.brividor.companion

import android.Manifest
import android.os.Looper
import com.getcapacitor.JSObject
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.CloudStandInServer

/**
 * Does the web layer's and the device's part around MainActivity: calls the plugin through the
 * Bridge, collects its events, and feeds the microphone in real time.
 */
class AppHarness {
    /**
     * A resolve carries data, and a reject carries message and code with null data instead, so
     * resolved separates the two outcomes.
     */
    data class Answer(val data: JSObject?, val message: String?, val code: String?) {
        val resolved: Boolean get() = data != null
    }

    /**
     * The Bridge listener appends to this list while tests read it, so a copy-on-write list lets
     * reads go on while events keep arriving.
     */
    val events = CopyOnWriteArrayList<Pair<String, JSObject>>()
    var onEvent: (String, JSObject) -> Unit = { _, _ -> }
    private lateinit var controller: ActivityController<MainActivity>

    /** Points the endpoints at [server]; a blank voice base turns cloud ASR and TTS off. Before the first start. */
    fun endpoints(server: CloudStandInServer, cloudVoice: Boolean = true): AppHarness {
        // An empty base URL, rather than a missing property, is what turns the cloud voice off.
        System.setProperty("BRIVIDOR_API_BASE_URL", if (cloudVoice) server.apiBaseUrl else "")
        System.setProperty("CLOUD_LLM_BASE_URL", server.llmBaseUrl)
        System.setProperty("CLOUD_LLM_API_KEY", server.apiKey)
        return this
    }

    fun start(grantMic: Boolean = false): AppHarness {
        if (grantMic) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // This is installed before the activity is built, so any MediaPlayer it creates gets a
        // duration from the WAV header and can reach completion.
        ShadowMediaPlayer.setMediaInfoProvider { source -> ShadowMediaPlayer.MediaInfo(wavDurationMs(source), 0) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Only events sent after this listener is added are recorded; anything the plugin emits
        // while the Bridge creates and loads it is not.
        controller.get().bridge.addListener("VoiceChat") { name, data ->
            events.add(name to data)
            onEvent(name, data)
        }
        return this
    }

    /** Calls [method] and waits for its answer; [whileRunning] runs once the call has started. */
    fun call(method: String, options: JSObject = JSObject(), timeoutSec: Double = 90.0, whileRunning: () -> Unit = {}): Answer {
        val answer = AtomicReference<Answer>()
        controller.get().bridge.call(
            "VoiceChat", method, options,
            { answer.set(Answer(it, null, null)) },
            { message, code -> answer.set(Answer(null, message, code)) },
        )
        // This runs after bridge.call returns, and the Bridge invokes the plugin method
        // synchronously, so whileRunning only overlaps calls that answer later.
        whileRunning()
        pumpUntil(timeoutSec) { answer.get() != null }
        return answer.get() ?: error("$method got no answer in $timeoutSec s")
    }

    /** Runs the main looper until [done] or the deadline; true when done. */
    fun pumpUntil(timeoutSec: Double, done: () -> Boolean): Boolean {
        // The deadline is wall-clock time, but each loop advances the looper's own clock by 100
        // ms, so the looper can see more time pass than the real timeout.
        val deadline = System.nanoTime() + (timeoutSec * 1e9).toLong()
        while (!done() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep gives background threads, such as a recorder reading the
            // microphone, time to run between looper steps.
            Thread.sleep(5)
        }
        return done()
    }

    fun eventsNamed(name: String): List<JSObject> = events.filter { it.first == name }.map { it.second }

    /** The microphone yields [pcm] (16 kHz mono) in real time to whoever records, then silence. */
    fun microphone(pcm: ShortArray) {
        var position = 0
        fun take(size: Int, put: (Int, Short) -> Unit): Int {
            // Pacing at 16 samples per millisecond matches 16 kHz, so a 1600-sample read sleeps
            // 100 ms before returning.
            Thread.sleep(size / 16L)
            // position is shared by every read, so the lock keeps concurrent readers from taking
            // the same samples; once pcm is used up, each read yields zeros.
            synchronized(this) {
                for (i in 0 until size) put(i, if (position < pcm.size) pcm[position++] else 0)
            }
            return size
        }
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean) =
                    take(size) { i, s -> audioData[offset + i] = s }

                override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean) =
                    take(size / 2) { i, s ->
                        audioData[offset + 2 * i] = s.toByte()
                        // Bytes go out little-endian, low byte first. The result is doubled back
                        // to a byte count, so an odd size reports one byte fewer.
                        audioData[offset + 2 * i + 1] = (s.toInt() shr 8).toByte()
                    } * 2
            }
        }
    }

    fun destroy() {
        // Skipping an activity that is already destroyed lets a test destroy it mid-test and still
        // run the shared tearDown.
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
        ShadowAudioRecord.clearSource()
    }

    companion object {
        fun raw(file: String): ShortArray {
            val bytes = File(file).readBytes()
            // Samples are little-endian 16-bit values, and an odd trailing byte is dropped by the
            // integer division.
            return ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        }

        fun testData(name: String) = raw("/usr/share/pocketsphinx/test/data/$name")

        /** Playback length from the WAV header, so that MediaPlayer completes. */
        private fun wavDurationMs(source: DataSource): Int {
            // The file path the player was given is read from DataSource's private dataSource
            // field by reflection.
            val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
            RandomAccessFile(path, "r").use { wav ->
                val header = ByteArray(44).also { wav.readFully(it) }
                val buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                // This assumes the plain 44-byte header, where offset 40 holds the data size and
                // offset 28 the byte rate; 32000 data bytes at 32000 bytes per second give 1000
                // ms.
                return (buf.getInt(40).toLong() * 1000 / buf.getInt(28)).toInt()
            }
        }
    }
}
