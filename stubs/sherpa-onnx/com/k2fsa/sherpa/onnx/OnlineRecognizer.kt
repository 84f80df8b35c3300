// Stand-in for sherpa-onnx's streaming recognizer (its JNI library and models can't be had here):
// endpoints come from the EndpointConfig rules on frame energy, and the utterance is recognised by
// Debian's pocketsphinx. Like the real one, construction fails when a configured model file is missing.
package com.k2fsa.sherpa.onnx

import java.io.File
import standin.DebianSpeech

data class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

data class OnlineTransducerModelConfig(val encoder: String = "", val decoder: String = "", val joiner: String = "")

data class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val debug: Boolean = false,
    val modelType: String = "",
)

data class EndpointRule(
    val mustContainNonSilence: Boolean,
    val minTrailingSilence: Float,
    val minUtteranceLength: Float,
)

data class EndpointConfig(
    val rule1: EndpointRule = EndpointRule(false, 2.4f, 0.0f),
    val rule2: EndpointRule = EndpointRule(true, 1.4f, 0.0f),
    val rule3: EndpointRule = EndpointRule(false, 0.0f, 20.0f),
)

data class OnlineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OnlineModelConfig = OnlineModelConfig(),
    val endpointConfig: EndpointConfig = EndpointConfig(),
    val enableEndpoint: Boolean = true,
)

class OnlineRecognizerResult(val text: String)

class OnlineRecognizer(private val config: OnlineRecognizerConfig) {
    init {
        val model = config.modelConfig
        for (path in listOf(model.transducer.encoder, model.transducer.decoder, model.transducer.joiner, model.tokens)) {
            require(File(path).isFile) { "model file not found: $path" }
        }
    }

    fun createStream(): OnlineStream = OnlineStream()

    fun isReady(stream: OnlineStream): Boolean = stream.size - stream.decoded >= DebianSpeech.FRAME_SAMPLES

    fun decode(stream: OnlineStream) {
        val end = stream.decoded + DebianSpeech.FRAME_SAMPLES
        // Here a frame counts as speech when its RMS reaches DebianSpeech's threshold, whereas
        // sherpa-onnx counts trailing silence from the frames its model decodes as blank.
        if (DebianSpeech.isSpeech(stream.samples, stream.decoded, end)) {
            stream.hasSpeech = true
            stream.trailingFrames = 0
        } else {
            stream.trailingFrames++
        }
        stream.decoded = end
    }

    fun isEndpoint(stream: OnlineStream): Boolean {
        if (!config.enableEndpoint) return false
        // Frames are timed at a fixed 16 kHz. featConfig, numThreads and modelType are never read,
        // unlike sherpa-onnx, which sets up its feature extractor and model from them.
        val frameSec = DebianSpeech.FRAME_SAMPLES / 16000f
        val trailing = stream.trailingFrames * frameSec
        val length = stream.decoded / DebianSpeech.FRAME_SAMPLES * frameSec
        return with(config.endpointConfig) { listOf(rule1, rule2, rule3) }.any { rule ->
            (!rule.mustContainNonSilence || stream.hasSpeech) &&
                trailing >= rule.minTrailingSilence && length >= rule.minUtteranceLength
        }
    }

    /** The utterance's text once it has reached an endpoint; "" before. */
    fun getResult(stream: OnlineStream): OnlineRecognizerResult {
        if (stream.text == null && stream.hasSpeech && isEndpoint(stream)) {
            stream.text = DebianSpeech.recognize(stream.samples.copyOf(stream.decoded))
        }
        return OnlineRecognizerResult(stream.text.orEmpty())
    }

    fun reset(stream: OnlineStream) = stream.clear()

    fun release() {}
}

class OnlineStream internal constructor() {
    internal var samples = ShortArray(16000)
    internal var size = 0
    internal var decoded = 0
    internal var trailingFrames = 0
    internal var hasSpeech = false
    internal var text: String? = null

    /** Takes 16 kHz samples in [-1, 1). */
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        // sherpa-onnx resamples other rates; this stub throws instead.
        require(sampleRate == 16000) { "stand-in expects 16 kHz, got $sampleRate" }
        if (size + samples.size > this.samples.size) {
            this.samples = this.samples.copyOf(maxOf(this.samples.size * 2, size + samples.size))
        }
        for (s in samples) this.samples[size++] = (s * 32768f).toInt().coerceIn(-32768, 32767).toShort()
    }

    internal fun clear() {
        samples.copyInto(samples, 0, decoded, size)
        size -= decoded
        decoded = 0
        trailingFrames = 0
        hasSpeech = false
        text = null
    }

    fun release() {}
}
