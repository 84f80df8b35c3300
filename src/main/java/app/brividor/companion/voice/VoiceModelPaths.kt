/*
 * Maps the external files directory to model locations: a fixed LLM file under `models/llm`, while
 * the ASR and TTS directories are delegated to each config's `modelRoot`, so the bootstrap and the
 * loaders resolve the same paths.
 */
package app.brividor.companion.voice

import app.brividor.companion.voice.asr.AsrModelConfig
import app.brividor.companion.voice.tts.TtsModelConfig
import java.io.File

/**
 * 模型放在私有外部目录。
 * LLM：`models/llm/<file>.gguf`。
 */
object VoiceModelPaths {
    const val LLM_FILE = "MiniCPM5-1B-Q4_K_M.gguf"

    fun llmFile(externalFilesDir: File): File =
        File(externalFilesDir, "models/llm/$LLM_FILE")

    fun asrDir(externalFilesDir: File): File =
        AsrModelConfig.modelRoot(externalFilesDir)

    fun ttsDir(externalFilesDir: File): File =
        TtsModelConfig.modelRoot(externalFilesDir)
}
