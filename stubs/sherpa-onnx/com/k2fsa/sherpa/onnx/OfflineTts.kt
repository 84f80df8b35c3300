// Stand-in for sherpa-onnx's offline TTS (its JNI library and VITS models can't be had here):
// synthesis is handed to Debian's espeak-ng with its Mandarin voice. Like the real one,
// construction fails when a configured model file is missing.
package com.k2fsa.sherpa.onnx

import java.io.File
import standin.DebianSpeech

data class OfflineTtsVitsModelConfig(
    val model: String = "",
    val lexicon: String = "",
    val tokens: String = "",
    val dataDir: String = "",
)

data class OfflineTtsModelConfig(
    val vits: OfflineTtsVitsModelConfig = OfflineTtsVitsModelConfig(),
    val numThreads: Int = 1,
    val debug: Boolean = false,
    val provider: String = "cpu",
)

data class OfflineTtsConfig(
    val model: OfflineTtsModelConfig = OfflineTtsModelConfig(),
    val ruleFsts: String = "",
    val ruleFars: String = "",
    val maxNumSentences: Int = 1,
)

class OfflineTts(config: OfflineTtsConfig) {
    init {
        val vits = config.model.vits
        for (path in listOf(vits.model, vits.lexicon, vits.tokens)) {
            require(File(path).isFile) { "model file not found: $path" }
        }
    }

    /** espeak-ng's output rate. */
    fun sampleRate(): Int = 22050

    fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): GeneratedAudio {
        val pcm = DebianSpeech.synthesize(text, "cmn", speed)
        return GeneratedAudio(FloatArray(pcm.samples.size) { pcm.samples[it] / 32768f }, pcm.sampleRate)
    }

    fun release() {}
}

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int) {
    /** Writes a 16-bit mono WAV. */
    fun save(filename: String): Boolean {
        val pcm = ShortArray(samples.size) { (samples[it] * 32767f).toInt().coerceIn(-32768, 32767).toShort() }
        File(filename).writeBytes(DebianSpeech.wavBytes(pcm, sampleRate))
        return true
    }
}
