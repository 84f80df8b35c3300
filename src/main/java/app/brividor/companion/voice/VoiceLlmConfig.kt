package app.brividor.companion.voice

/**
 * 语音会话的 LLM 推理通道配置。
 */
object VoiceLlmConfig {
  /** 是否使用云端 LLM */
  const val USE_CLOUD_LLM = true
}
