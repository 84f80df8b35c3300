package app.brividor.companion.voice.tts

/**
 * Holds a single synthesized sentence, ready for playback.
 * Produced by [OfflineTtsEngine.synthesize], consumed by [OfflineTtsEngine.playAudio].
 */
data class SynthesizedAudio(
    val text: String,
    val samples: FloatArray,
    val sampleRate: Int,
    val synthMs: Long,
    val synthEndMs: Long,
    val durationSec: Double,
    val rtf: Double,
    val numSamples: Int,
    val index: Int,
) {
    /**
     * Identity is index plus text; samples and timings are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SynthesizedAudio) return false
        return index == other.index && text == other.text
    }
    /**
     * Hashes index only, which stays consistent with equals because equal objects share an index.
     */
    override fun hashCode(): Int = index.hashCode()
}
