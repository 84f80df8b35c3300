package app.brividor.companion.voice.cloud

/**
 * requestTimeoutSec applies to the connect, read and write timeouts, not to the whole streamed call.
 */
data class CloudLlmSettings(
    val baseUrl: String,
    val apiKey: String,
    val modelName: String,
    val requestTimeoutSec: Long = 15L,
)
