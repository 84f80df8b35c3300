/*
 * Builds a sherpa-onnx streaming transducer recognizer config from a model directory and checks
 * that the directory holds the needed files. `validateModelDir` and `buildRecognizerConfig` look
 * for the same file names. Validate first, because the builder resolves paths without checking
 * that the fallback files exist.
 */
package app.brividor.companion.voice.asr

import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import java.io.File

/**
 * 流式 Zipformer bilingual（zh+en）模型配置。
 */
object AsrModelConfig {
    const val SAMPLE_RATE = 16000
    const val FEATURE_DIM = 80
    /**
     * Same directory name as the end of `VoiceModelBootstrap.ASR_ASSET_DIR`, so copied assets land
     * where `modelRoot` points.
     */
    const val MODEL_SUBDIR = "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20"

    fun modelRoot(externalFilesDir: File): File =
        File(externalFilesDir, "models/asr/$MODEL_SUBDIR")

    /** 优先使用 int8 版本，回退 float 版本 */
    fun buildRecognizerConfig(modelDir: File): OnlineRecognizerConfig {
        // If only the float encoder exists, the int8 name fails `isFile` and the float file is
        // used; if neither exists, the float path is still returned.
        val encoder = pickFirstExisting(
            modelDir,
            "encoder-epoch-99-avg-1.int8.onnx",
            "encoder-epoch-99-avg-1.onnx"
        )
        val joiner = pickFirstExisting(
            modelDir,
            "joiner-epoch-99-avg-1.int8.onnx",
            "joiner-epoch-99-avg-1.onnx"
        )
        // The decoder has a single name with no int8 variant, and `tokens.txt` is looked up next
        // to it.
        val decoder = File(modelDir, "decoder-epoch-99-avg-1.onnx")
        val tokens = File(modelDir, "tokens.txt")

        val transducer = OnlineTransducerModelConfig(
            encoder = encoder.absolutePath,
            decoder = decoder.absolutePath,
            joiner = joiner.absolutePath
        )
        val modelConfig = OnlineModelConfig(
            transducer = transducer,
            tokens = tokens.absolutePath,
            numThreads = 2,
            debug = false,
            modelType = "zipformer"
        )
        val feat = FeatureConfig(sampleRate = SAMPLE_RATE, featureDim = FEATURE_DIM)
        // The sherpa-onnx endpoint rule arguments are: must contain non-silence, minimum trailing
        // silence in seconds, and minimum utterance length in seconds. Rule 2 ends an utterance
        // after 1.4 s of silence once something was decoded, rule 1 after 2.4 s of silence even
        // with nothing decoded, and rule 3 after 20 s of utterance length.
        val endpoint = EndpointConfig(
            rule1 = EndpointRule(false, 2.4f, 0.0f),
            rule2 = EndpointRule(true, 1.4f, 0.0f),
            rule3 = EndpointRule(false, 0.0f, 20.0f)
        )
        return OnlineRecognizerConfig(
            featConfig = feat,
            modelConfig = modelConfig,
            endpointConfig = endpoint,
            enableEndpoint = true
        )
    }

    /**
     * Returns null when the directory is usable, otherwise a message for the first failed check,
     * in this order: directory, decoder, tokens, encoder, joiner.
     */
    fun validateModelDir(dir: File): String? {
        if (!dir.isDirectory) return "模型目录不存在: ${dir.absolutePath}"
        val decoder = File(dir, "decoder-epoch-99-avg-1.onnx")
        val tokens = File(dir, "tokens.txt")
        if (!decoder.isFile) return "缺少 decoder: ${decoder.absolutePath}"
        if (!tokens.isFile) return "缺少 tokens: ${tokens.absolutePath}"
        val hasEnc = File(dir, "encoder-epoch-99-avg-1.int8.onnx").isFile ||
            File(dir, "encoder-epoch-99-avg-1.onnx").isFile
        val hasJoin = File(dir, "joiner-epoch-99-avg-1.int8.onnx").isFile ||
            File(dir, "joiner-epoch-99-avg-1.onnx").isFile
        if (!hasEnc) return "缺少 encoder（int8 或 float）"
        if (!hasJoin) return "缺少 joiner（int8 或 float）"
        return null
    }

    /**
     * The vararg order is the order of preference; when no candidate exists, the last name's path
     * is returned, so the result is never null.
     */
    private fun pickFirstExisting(dir: File, vararg names: String): File {
        for (n in names) {
            val f = File(dir, n)
            if (f.isFile) return f
        }
        return File(dir, names.last())
    }
}
