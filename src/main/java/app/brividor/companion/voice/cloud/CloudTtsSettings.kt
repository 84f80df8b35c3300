package app.brividor.companion.voice.cloud

/**
 * 客户端云端 TTS：请求 [apiBaseUrl] 下的 `/api/voice/tts`。
 *
 * 播放走媒体音频（见 [CloudTtsPlayback]）。
 */
data class CloudTtsSettings(
    val apiBaseUrl: String,
    val requestTimeoutSec: Long = 45,
    val enabled: Boolean = true,
)
