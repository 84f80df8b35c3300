// Shared by the stand-ins in stubs/: speech recognition through Debian's pocketsphinx
// (pocketsphinx_continuous, en-us model) and synthesis through Debian's espeak-ng, run as programs,
// plus the WAV and frame-energy helpers both need.
package standin

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

object DebianSpeech {
    /** 10 ms at 16 kHz. */
    const val FRAME_SAMPLES = 160

    /** A frame whose RMS (full scale 1.0) reaches this counts as speech. */
    private const val SPEECH_RMS = 0.01

    class Pcm(val samples: ShortArray, val sampleRate: Int)

    fun isSpeech(samples: ShortArray, from: Int, to: Int): Boolean {
        var sum = 0.0
        for (i in from until to) {
            val s = samples[i] / 32768.0
            sum += s * s
        }
        return to > from && sqrt(sum / (to - from)) >= SPEECH_RMS
    }

    /** Recognises 16 kHz mono PCM with pocketsphinx; "" when nothing was heard. */
    fun recognize(samples: ShortArray): String {
        val wav = File.createTempFile("utterance", ".wav")
        try {
            wav.writeBytes(wavBytes(samples, 16000))
            val out = run("pocketsphinx_continuous", "-infile", wav.absolutePath, "-logfn", "/dev/null")
            return String(out).lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")
        } finally {
            wav.delete()
        }
    }

    /** Synthesizes [text] with espeak-ng's [voice]; [speed] scales its default 175 words a minute. */
    fun synthesize(text: String, voice: String, speed: Float = 1.0f): Pcm =
        readWav(run("espeak-ng", "-v", voice, "-s", (175 * speed).toInt().toString(), "--stdout", text))

    private fun run(vararg command: String): ByteArray {
        val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = process.inputStream.readBytes()
        val rc = process.waitFor()
        check(rc == 0) { "${command[0]} exited with $rc" }
        return out
    }

    fun wavBytes(samples: ShortArray, sampleRate: Int): ByteArray {
        val data = samples.size * 2
        val buf = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(data)
        samples.forEach { buf.putShort(it) }
        return buf.array()
    }

    /** Reads 16-bit mono WAV; a data size past the end (espeak-ng's stdout writes one) is cut to what is there. */
    fun readWav(bytes: ByteArray): Pcm {
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var rate = 0
        var pos = 12
        while (pos + 8 <= bytes.size) {
            val id = String(bytes, pos, 4)
            val size = buf.getInt(pos + 4)
            if (id == "fmt ") rate = buf.getInt(pos + 12)
            if (id == "data") {
                val end = if (size < 0 || pos + 8 + size > bytes.size) bytes.size else pos + 8 + size
                val samples = ShortArray((end - pos - 8) / 2)
                buf.position(pos + 8)
                buf.asShortBuffer().get(samples)
                return Pcm(samples, rate)
            }
            pos += 8 + size
        }
        throw IllegalArgumentException("no WAV data")
    }
}
