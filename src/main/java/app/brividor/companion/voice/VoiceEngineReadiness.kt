/*
 * Checks model directories and cloud switches on the IO dispatcher, loads local ASR, TTS and the
 * LLM only when needed, and packs the outcome into a VoiceLoadResult. refresh caches that result
 * and reports a status string through onStatus. current returns the cached result, or null before
 * the first refresh.
 */
package app.brividor.companion.voice

import android.util.Log
import app.brividor.companion.voice.asr.AsrModelConfig
import app.brividor.companion.voice.asr.HybridAsrEngine
import app.brividor.companion.voice.cloud.CloudTtsClient
import app.brividor.companion.voice.llm.VoiceLlmInference
import app.brividor.companion.voice.tts.OfflineTtsEngine
import app.brividor.companion.voice.tts.TtsEngineRouter
import app.brividor.companion.voice.tts.TtsModelConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 重算 ASR/TTS/LLM 就绪状态，并按需加载本地模型。
 */
class VoiceEngineReadiness(
  private val asr: HybridAsrEngine,
  private val sherpaTts: OfflineTtsEngine,
  private val cloudTts: CloudTtsClient,
  private val llm: VoiceLlmInference,
  private val ttsRouter: TtsEngineRouter,
  private val onStatus: (String) -> Unit,
) {
  companion object {
    private const val TAG = "VoiceEngineReadiness"
  }

  /**
   * Volatile so current() called on another thread sees the value written by refresh on the IO
   * dispatcher.
   */
  @Volatile private var lastResult: VoiceLoadResult? = null

  suspend fun refresh(
    asrDir: File,
    ttsDir: File,
    reason: String,
  ): VoiceLoadResult =
    withContext(Dispatchers.IO) {
      Log.i(TAG, "refresh begin reason=$reason")
      ttsRouter.bindSherpaTtsDir(ttsDir)

      // validateModelDir returns null when the directory passes its checks, so any non-null value
      // marks the files as not ready.
      val asrFilesReady = AsrModelConfig.validateModelDir(asrDir) == null
      val ttsFilesReady = TtsModelConfig.validateModelDir(ttsDir) == null
      val cloudAsrEnabled = asr.isCloudAvailable()
      // Local ASR loads only when cloud ASR is off, it isn't loaded yet and its files validate, so
      // repeated refreshes don't reload it.
      if (!cloudAsrEnabled && !asr.isSherpaLoaded() && asrFilesReady) {
        asr.loadModel(asrDir)
      }

      // 云端 TTS 启用时不加载本地 Sherpa 模型
      val cloudTtsEnabled = cloudTts.isEnabled()
      // A model that is already loaded stays ready even after cloud TTS is enabled.
      val sherpaTtsReady =
        if (sherpaTts.isModelLoaded) {
          true
        } else if (!cloudTtsEnabled && ttsFilesReady) {
          Log.i(TAG, "Sherpa TTS 文件就绪，加载模型…")
          sherpaTts.loadModel(ttsDir)
        } else {
          false
        }

      val llmReady = if (llm.isLoaded()) true else llm.loadModel("")
      val result =
        VoiceLoadResult(
          asrSherpaReady = asr.isSherpaLoaded(),
          ttsSherpaReady = sherpaTtsReady,
          llmReady = llmReady,
          cloudTtsEnabled = cloudTtsEnabled,
          cloudAsrEnabled = cloudAsrEnabled,
          ttsFilesReady = ttsFilesReady,
          asrFilesReady = asrFilesReady,
        )

      lastResult = result
      Log.i(
        TAG,
        "refresh done mode=${result.mode} asrReady=${result.asrReady} " +
          "ttsReady=${result.ttsReady} cloudAsr=$cloudAsrEnabled " +
          "sherpaAsr=${asr.isSherpaLoaded()} sherpaTts=$sherpaTtsReady cloudTts=$cloudTtsEnabled " +
          "llm=$llmReady reachable=${ttsRouter.highestReachableTier()}",
      )

      // Messages go from most to least specific. For example, cloud TTS on, cloud ASR off and
      // Sherpa ASR loaded gives mode CLOUD and the second message.
      if (result.canStartNativeConversation && result.mode == VoiceEngineMode.CLOUD && cloudAsrEnabled && cloudTtsEnabled) {
        onStatus("语音引擎就绪（阿里千问 ASR+TTS 首选）")
      } else if (result.canStartNativeConversation && result.mode == VoiceEngineMode.CLOUD && cloudTtsEnabled) {
        onStatus("语音引擎就绪（阿里千问 TTS 首选）")
      } else if (result.canStartNativeConversation && result.mode == VoiceEngineMode.CLOUD && cloudAsrEnabled) {
        onStatus("语音引擎就绪（百炼 ASR 首选）")
      } else if (result.canStartNativeConversation && result.mode == VoiceEngineMode.OFFLINE) {
        onStatus("离线语音就绪（Sherpa ASR/TTS）")
      } else if (result.canStartNativeConversation) {
        onStatus("语音引擎就绪")
      } else {
        onStatus("语音引擎未就绪（需要 ASR 与 TTS 至少各一路可用）")
      }
      result
    }

  fun current(): VoiceLoadResult? = lastResult
}
