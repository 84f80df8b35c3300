/*
 * Chosen by VoiceLoadResult.mode from which ASR and TTS paths are ready.
 */
package app.brividor.companion.voice

/** 当前语音运行时模式 */
enum class VoiceEngineMode {
  CLOUD,
  OFFLINE,
  UNAVAILABLE,
}
