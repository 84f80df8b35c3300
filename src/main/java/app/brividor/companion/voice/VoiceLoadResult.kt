/*
 * A snapshot of which ASR, TTS and LLM paths are usable. Each path is ready when its Sherpa model
 * is loaded or its cloud service is enabled.
 */
package app.brividor.companion.voice

data class VoiceLoadResult(
  val asrSherpaReady: Boolean,
  val ttsSherpaReady: Boolean,
  val llmReady: Boolean,
  val cloudTtsEnabled: Boolean,
  val cloudAsrEnabled: Boolean = false,
  /** 本地 TTS 模型文件是否就绪 */
  val ttsFilesReady: Boolean = false,
  val asrFilesReady: Boolean = false,
) {
  val asrReady: Boolean = asrSherpaReady || cloudAsrEnabled
  val ttsReady: Boolean = ttsSherpaReady || cloudTtsEnabled
  val mode: VoiceEngineMode
    get() =
      when {
        // Any cloud path makes the mode CLOUD, even when both Sherpa models are loaded.
        asrReady && ttsReady ->
          if (cloudTtsEnabled || cloudAsrEnabled) VoiceEngineMode.CLOUD else VoiceEngineMode.OFFLINE
        else -> VoiceEngineMode.UNAVAILABLE
      }

  /** LLM 可选；ASR 与 TTS 均就绪即可开始会话 */
  val canStartNativeConversation: Boolean
    get() = asrReady && ttsReady
}
