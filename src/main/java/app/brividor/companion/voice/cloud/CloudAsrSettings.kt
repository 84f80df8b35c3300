/*
 * Builds the speech-recognition WebSocket address from an HTTP base URL; only an https prefix
 * selects wss.
 */
package app.brividor.companion.voice.cloud

data class CloudAsrSettings(
    val apiBaseUrl: String,
    val connectTimeoutSec: Long = 15,
    val enabled: Boolean = true,
) {
    fun wsUrl(): String {
        val trimmed = apiBaseUrl.trim().trimEnd('/')
        val scheme = when {
            trimmed.startsWith("https://") -> "wss"
            else -> "ws"
        }
        // Only the host and any port are kept, so a base path such as /v1 is dropped.
        val host = trimmed
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
        return "$scheme://$host/ws/voice/asr"
    }
}
