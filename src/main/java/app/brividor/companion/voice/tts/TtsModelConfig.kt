/*
 * Builds the sherpa-onnx offline TTS configuration for a VITS model directory and checks that the
 * directory holds the files that configuration points to. Both paths expect model.onnx,
 * lexicon.txt and tokens.txt directly inside the directory. modelRoot places that directory under
 * the app's external files dir, beneath models/tts.
 */
package app.brividor.companion.voice.tts

import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.io.File

object TtsModelConfig {
    const val MODEL_SUBDIR = "vits-melo-tts-zh_en"
    const val NUM_THREADS = 8

    fun modelRoot(externalFilesDir: File): File =
        File(externalFilesDir, "models/tts/$MODEL_SUBDIR")

    fun buildOfflineTtsConfig(modelDir: File): OfflineTtsConfig {
        // Stripping a trailing slash keeps the joined paths free of double slashes, for example
        // "/x/melo/" plus "/model.onnx".
        val dir = modelDir.absolutePath.trimEnd('/')

        val dateFst = File(modelDir, "date.fst")
        val numberFst = File(modelDir, "number.fst")
        // Rule FSTs are optional: only files that exist are listed, comma-joined, so with both
        // present the value is ".../date.fst,.../number.fst", and with neither it is an empty
        // string.
        val ruleFsts = mutableListOf<String>()
        if (dateFst.isFile) ruleFsts.add(dateFst.absolutePath)
        if (numberFst.isFile) ruleFsts.add(numberFst.absolutePath)

        val vits = OfflineTtsVitsModelConfig(
            model = "$dir/model.onnx",
            lexicon = "$dir/lexicon.txt",
            tokens = "$dir/tokens.txt",
            dataDir = "",
        )
        val modelConfig = OfflineTtsModelConfig(
            vits = vits,
            numThreads = NUM_THREADS,
            debug = false,
            provider = "cpu",
        )
        return OfflineTtsConfig(
            model = modelConfig,
            ruleFsts = ruleFsts.joinToString(","),
            ruleFars = "",
            maxNumSentences = 1,
        )
    }

    /**
     * Returns null on success, or a message for the first failure in the order directory, model,
     * lexicon, tokens; the optional FST files are not checked.
     */
    fun validateModelDir(dir: File): String? {
        if (!dir.isDirectory) return "模型目录不存在: ${dir.absolutePath}"
        val model = File(dir, "model.onnx")
        val lexicon = File(dir, "lexicon.txt")
        val tokens = File(dir, "tokens.txt")
        if (!model.isFile) return "缺少 model.onnx: ${model.absolutePath}"
        if (!lexicon.isFile) return "缺少 lexicon.txt: ${lexicon.absolutePath}"
        if (!tokens.isFile) return "缺少 tokens.txt: ${tokens.absolutePath}"
        return null
    }
}
