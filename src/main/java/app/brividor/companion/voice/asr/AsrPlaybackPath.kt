package app.brividor.companion.voice.asr

/** 实际使用的 ASR 路径。 */
enum class AsrPlaybackPath {
    CLOUD,
    SHERPA_LOCAL,
    /**
     * Also the state before the first start, after a failed start, and after release.
     */
    NONE,
}
