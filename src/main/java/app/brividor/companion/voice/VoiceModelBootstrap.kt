/*
 * Copies the bundled ASR and TTS model trees from the APK assets into external storage, but only
 * when a model directory fails validation, and then validates both again. `ensureModels` runs on
 * the IO dispatcher. For each model it calls that model's `validateModelDir`; a non-null result
 * triggers `copyAssetTree`. That method walks the asset listing recursively and hands each leaf to
 * `copyAssetFile`, which streams it to disk. Progress and error text go to the caller through
 * `onProgress`, and the only shared state is the constant asset paths.
 */
package app.brividor.companion.voice

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import app.brividor.companion.voice.asr.AsrModelConfig
import app.brividor.companion.voice.tts.TtsModelConfig
import java.io.File
import java.io.FileOutputStream
import kotlin.io.copyTo
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 将 assets `models/` 下模型拷贝到 [VoiceModelPaths]。
 */
object VoiceModelBootstrap {

    private const val TAG = "VoiceModelBootstrap"
    /**
     * The files that `AsrModelConfig.validateModelDir` requires must sit directly in this asset
     * directory, because its contents are copied straight into `asrDir`.
     */
    private const val ASR_ASSET_DIR = "models/asr/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20"
    private const val TTS_ASSET_DIR = "models/tts/vits-melo-tts-zh_en"

    /**
     * Returns true only when both directories pass validation after any copying. A copy overwrites
     * files of the same name but leaves extra files already on disk in place.
     */
    suspend fun ensureModels(
        context: Context,
        externalRoot: File,
        onProgress: (String) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        val asrDir = VoiceModelPaths.asrDir(externalRoot)
        val ttsDir = VoiceModelPaths.ttsDir(externalRoot)
        if (AsrModelConfig.validateModelDir(asrDir) != null) {
            onProgress("正在从安装包复制 ASR 模型…")
            val copied = copyAssetTree(context.assets, ASR_ASSET_DIR, asrDir)
            if (!copied) {
                Log.e(TAG, "ASR asset copy failed from $ASR_ASSET_DIR")
                // Returning from `withContext` here means the TTS model is never checked or
                // copied.
                return@withContext false
            }
        }
        if (TtsModelConfig.validateModelDir(ttsDir) != null) {
            onProgress("正在从安装包复制 TTS 模型…")
            val copied = copyAssetTree(context.assets, TTS_ASSET_DIR, ttsDir)
            if (!copied) {
                Log.e(TAG, "TTS asset copy failed from $TTS_ASSET_DIR")
                return@withContext false
            }
        }
        // A copy that succeeds still proves nothing about the file names the asset tree held, so
        // both directories are validated again here.
        val asrErr = AsrModelConfig.validateModelDir(asrDir)
        val ttsErr = TtsModelConfig.validateModelDir(ttsDir)
        // The ASR check runs first, so when both models fail only the ASR message reaches
        // `onProgress`.
        if (asrErr != null) {
            Log.e(TAG, "ASR validate after copy: $asrErr")
            onProgress(asrErr)
            return@withContext false
        }
        if (ttsErr != null) {
            Log.e(TAG, "TTS validate after copy: $ttsErr")
            onProgress(ttsErr)
            return@withContext false
        }
        Log.i(TAG, "models ready asr=${asrDir.absolutePath} tts=${ttsDir.absolutePath}")
        true
    }

    /**
     * @return true 仅当该路径下所有文件均复制成功。任一文件失败则 false。
     */
    private fun copyAssetTree(
        assetManager: AssetManager,
        assetPath: String,
        targetDir: File
    ): Boolean {
        // Recursive walk: a listing with children is treated as a directory and each child is
        // copied under its own name, for example `models/tts/x` listing `["a.onnx","dict"]`
        // recurses into `models/tts/x/a.onnx` and `models/tts/x/dict`. The walk stops at the first
        // failure, and files copied before it stay on disk.
        try {
            val children = assetManager.list(assetPath)
            if (children == null) {
                Log.e(TAG, "asset path missing: $assetPath")
                return false
            }
            // `AssetManager.list` returns an empty array for a plain file, so this branch copies a
            // single asset to `targetDir`, which is then a file path.
            if (children.isEmpty()) {
                return copyAssetFile(assetManager, assetPath, targetDir)
            }
            // The `exists` check comes first because `mkdirs` also returns false when the
            // directory is already there.
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                Log.e(TAG, "mkdir failed: ${targetDir.absolutePath}")
                return false
            }
            for (child in children) {
                val childPath = "$assetPath/$child"
                val childTarget = File(targetDir, child)
                if (!copyAssetTree(assetManager, childPath, childTarget)) return false
            }
            return true
        } catch (e: Exception) {
            VoiceDebug.e(TAG, "copyAssetTree failed: $assetPath", e)
            return false
        }
    }

    private fun copyAssetFile(
        assetManager: AssetManager,
        assetPath: String,
        targetFile: File
    ): Boolean {
        return try {
            // Creates missing parent directories and ignores the result; if creation fails,
            // opening the `FileOutputStream` throws and the catch below returns false.
            targetFile.parentFile?.mkdirs()
            // `use` closes both streams even when the copy throws, and `FileOutputStream`
            // truncates any existing target file.
            assetManager.open(assetPath).use { inputStream ->
                FileOutputStream(targetFile).use { output ->
                    inputStream.copyTo(output)
                }
            }
            Log.i(TAG, "copied asset $assetPath -> ${targetFile.absolutePath} (${targetFile.length()} bytes)")
            true
        } catch (e: Exception) {
            VoiceDebug.e(TAG, "copyAssetFile failed: $assetPath", e)
            false
        }
    }
}
