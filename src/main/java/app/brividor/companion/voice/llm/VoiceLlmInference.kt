package app.brividor.companion.voice.llm

/**
 * Contract for the offline LLM inference engine.
 */
interface VoiceLlmInference {
    /** Load the model from a local file path. Returns success. */
    fun loadModel(modelPath: String): Boolean

    /** Stream tokens for [prompt]; calls [onToken] for each produced token. */
    fun generate(prompt: String, onToken: (String) -> Unit)

    /**
     * Lets callers check readiness before calling generate.
     */
    fun isLoaded(): Boolean

    /** Token count of the most recent generation. */
    fun lastTokenCount(): Int

    fun shutdown()
}
