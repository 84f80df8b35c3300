/*
 * Drives a voice conversation: when the recognizer reports an endpoint, recording stops, the
 * utterance goes to the LLM, and the streamed reply is cut into sentences that are synthesized and
 * played while generation continues. In runPipeline, three coroutines are chained by unlimited
 * channels: the LLM job feeds sentences into a text channel, the synthesis job consumes them and
 * may push clips into an audio channel, and the play job plays those clips. Each producer closes
 * the next channel when it finishes, which lets the joins return. While conversationActive is set,
 * the state moves LISTENING, THINKING, SPEAKING and back to LISTENING each round. Dictation reuses
 * the recognizer outside a conversation and hands back its final sentence through a
 * CompletableDeferred.
 */
package app.brividor.companion.voice

import android.util.Log
import app.brividor.companion.voice.asr.AsrPlaybackPath
import app.brividor.companion.voice.asr.HybridAsrEngine
import app.brividor.companion.voice.cloud.CloudLlmException
import app.brividor.companion.voice.cloud.CloudTtsClient
import app.brividor.companion.voice.llm.VoiceLlmInference
import app.brividor.companion.voice.tts.OfflineTtsEngine
import app.brividor.companion.voice.tts.SynthesizedAudio
import app.brividor.companion.voice.tts.TtsEngineRouter
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * ASR → LLM → TTS orchestration with sentence-by-sentence streaming.
 * Emits a per-round latency line and a ROUND_PERF log when [emitLatencyMetrics] is set.
 */
class ConversationOrchestrator(
    private val scope: CoroutineScope,
    private val llm: VoiceLlmInference,
    private val asr: HybridAsrEngine,
    private val cloudTts: CloudTtsClient,
    private val tts: OfflineTtsEngine,
    private val onState: (ConversationState) -> Unit,
    private val onLiveAsr: (String) -> Unit,
    private val onUserUtterance: (String, Int) -> Unit,
    private val onAssistantToken: (String) -> Unit,
    private val onSpeakingLine: (String) -> Unit,
    private val onTtsPath: (TtsPlaybackPath) -> Unit,
    private val onAsrPath: (AsrPlaybackPath) -> Unit,
    private val onLatencyLine: (String) -> Unit,
    private val onStatus: (String) -> Unit,
    private val emitLatencyMetrics: Boolean = false,
) {
    companion object {
        private const val TAG = "VoiceChat"
    }

    /**
     * The router chooses the TTS path per sentence and records the last path used. readiness gets
     * the same instance, so reachability checks and playback share one router.
     */
    private val ttsRouter = TtsEngineRouter(cloudTts, tts)
    private val readiness = VoiceEngineReadiness(asr, tts, cloudTts, llm, ttsRouter, onStatus)

    fun lastAsrPath(): AsrPlaybackPath = asr.lastPath
    fun currentLoadResult(): VoiceLoadResult? = readiness.current()
    fun lastTtsPath(): TtsPlaybackPath = ttsRouter.lastPath

    /**
     * Set only by startConversation's compareAndSet, and cleared by stopConversation or a failed
     * recording start. The pipeline's finally block reads it to decide whether to listen again or
     * go idle.
     */
    private val conversationActive = AtomicBoolean(false)
    private var pipelineJob: Job? = null
    private var speakJob: Job? = null
    @Volatile
    private var state: ConversationState = ConversationState.IDLE
    /**
     * Remembered from the last load or speakText call and rebound to the router before each
     * sentence, so offline synthesis uses the directory most recently given.
     */
    @Volatile
    private var boundTtsDir: File? = null
    private var micGranted: Boolean = false
    private var roundIndex: Int = 0
    @Volatile
    private var dictationActive: Boolean = false
    private var dictationDeferred: CompletableDeferred<String>? = null

    suspend fun loadAllModels(asrDir: File, ttsDir: File): VoiceLoadResult =
        refreshEngineReadiness(asrDir, ttsDir, "loadAllModels")

    suspend fun refreshEngineReadiness(
        asrDir: File,
        ttsDir: File,
        reason: String,
    ): VoiceLoadResult = withContext(Dispatchers.IO) {
        // Stored before the refresh runs, so later rounds bind this directory whatever the refresh
        // reports.
        boundTtsDir = ttsDir
        readiness.refresh(asrDir, ttsDir, reason)
    }

    /**
     * In dictation mode, a non-blank sentence completes the pending deferred and recording stops.
     * A blank one only stops recording, so stopDictation then waits out its timeout and returns an
     * empty string. Outside dictation, the sentence is handled as a conversation endpoint.
     */
    fun onAsrFinal(sentence: String) {
        if (dictationActive) {
            val text = sentence.trim()
            if (text.isNotEmpty()) {
                dictationDeferred?.complete(text)
            }
            asr.stopRecording()
        } else {
            onAsrEndpoint(sentence)
        }
    }

    fun startConversation(hasMicPermission: Boolean): Boolean {
        val result = readiness.current()
        // Checks run in order (loaded result, native conversation allowed, ASR model, TTS,
        // microphone) and stop at the first failure with a status message. The compareAndSet below
        // rejects a second start silently.
        if (result == null || !result.canStartNativeConversation) {
            onStatus("请先加载语音模型")
            return false
        }
        if (!asr.isModelLoaded()) {
            onStatus("请先加载语音模型")
            return false
        }
        if (!result.ttsReady) {
            onStatus("请先加载语音模型")
            return false
        }
        if (!hasMicPermission) {
            onStatus("需要麦克风权限")
            return false
        }
        micGranted = hasMicPermission
        if (!conversationActive.compareAndSet(false, true)) return false
        roundIndex = 0
        val reachable = ttsRouter.highestReachableTier()
        Log.i(TAG, "startConversation reachable=$reachable")
        beginListening()
        return true
    }

    fun stopConversation() {
        dictationActive = false
        // conversationActive is cleared before the pipeline is cancelled, so the pipeline's
        // finally block sets IDLE instead of listening again.
        dictationDeferred?.cancel()
        dictationDeferred = null
        conversationActive.set(false)
        pipelineJob?.cancel()
        pipelineJob = null
        asr.stopRecording()
        setState(ConversationState.IDLE)
        onStatus("对话已结束")
    }

    fun onAsrEndpoint(utterance: String) {
        // Endpoints count only while the state is LISTENING, so one arriving during THINKING or
        // SPEAKING cannot start a second round.
        if (!conversationActive.get() || state != ConversationState.LISTENING) return
        val text = utterance.trim()
        if (text.isEmpty()) return

        val t0 = System.currentTimeMillis()
        VoiceDebug.i(TAG, "t0 endpoint at $t0 utterance='$text'")
        // Recording stays off for the whole round and is restarted only by beginListening in the
        // pipeline's finally block.
        asr.stopRecording()
        // startConversation resets roundIndex to 0 and this pre-increments, so the third endpoint
        // of a conversation is round 3.
        val round = ++roundIndex
        onUserUtterance(text, round)
        setState(ConversationState.THINKING)

        pipelineJob?.cancel()
        pipelineJob = scope.launch(Dispatchers.IO) {
            try {
                runPipeline(text, t0, roundIndex)
            } catch (e: CancellationException) {
                VoiceDebug.w(TAG, "pipeline cancelled")
            } catch (e: Exception) {
                Log.e(TAG, "pipeline error: ${e.message}", e)
                onStatus("对话异常: ${e.message}")
            } finally {
                // Runs after success, cancellation or error alike: an active conversation starts
                // listening for the next turn, a stopped one goes IDLE.
                if (conversationActive.get()) {
                    beginListening()
                } else {
                    setState(ConversationState.IDLE)
                }
            }
        }
    }

    private fun beginListening() {
        if (!conversationActive.get()) return
        asr.resetSession()
        setState(ConversationState.LISTENING)
        val ok = asr.startRecording(micGranted)
        // A failed start clears conversationActive, which ends the conversation because no further
        // endpoint is accepted.
        if (ok) {
            onAsrPath(asr.lastPath)
        } else {
            onStatus("无法开始录音")
            conversationActive.set(false)
            setState(ConversationState.IDLE)
        }
    }

    private suspend fun runPipeline(userText: String, t0: Long, round: Int) = coroutineScope {
        // With unlimited capacity, trySend from the splitter callback never fails for lack of
        // room, and the LLM never waits on synthesis or playback.
        val textChannel = Channel<String>(Channel.UNLIMITED)
        val audioChannel = Channel<SynthesizedAudio>(Channel.UNLIMITED)

        // t1Full marks the first complete sentence, and t2First marks the first playback start
        // from whichever callback fires first.
        var t1Full: Long? = null
        var t2First: Long? = null
        var sentenceIndex = 0
        var totalLlmGenMs = 0L
        var totalTtsSynthMs = 0L
        var totalTtsAudioSec = 0.0
        var totalPlayMs = 0L
        val lastPlayEnd = AtomicReference<Long?>(null)

        // Sentences are taken one at a time in channel order, and each one finishes
        // synthesizeAndPlay before the next is read.
        val synthJob = launch(Dispatchers.IO) {
            var idx = 0
            for (sentence in textChannel) {
                // Rebinding before every sentence picks up a directory that a reload changed
                // during the round.
                boundTtsDir?.let { d -> ttsRouter.bindSherpaTtsDir(d) }
                val path = ttsRouter.synthesizeAndPlay(
                    text = sentence,
                    index = idx,
                    audioChannel = audioChannel,
                    onFirstPlayback = {
                        if (t2First == null) t2First = System.currentTimeMillis()
                    },
                    onSherpaClip = { synth ->
                        totalTtsSynthMs += synth.synthMs
                        totalTtsAudioSec += synth.durationSec
                    },
                    onSpeakingLine = { line ->
                        setState(ConversationState.SPEAKING)
                        onSpeakingLine(line)
                    },
                )
                idx++
                onTtsPath(path)
                // Reported per sentence, so a three-sentence reply that falls back to the local
                // path shows that status three times.
                when (path) {
                    TtsPlaybackPath.SHERPA_LOCAL -> onStatus("网络不可用，已切换本地语音")
                    TtsPlaybackPath.NONE -> onStatus("语音播放失败")
                    else -> Unit
                }
            }
            // Closing here, after the text channel is drained, ends the play loop; without it
            // playJob.join would never return.
            audioChannel.close()
        }

        val playJob = launch(Dispatchers.IO) {
            for (synth in audioChannel) {
                // Clips queued by the router are played here, and the state is set to SPEAKING for
                // each one.
                setState(ConversationState.SPEAKING)
                onSpeakingLine(synth.text)
                val played = tts.playAudio(synth) {
                    if (t2First == null) t2First = System.currentTimeMillis()
                }
                totalPlayMs += played
                lastPlayEnd.set(System.currentTimeMillis())
            }
        }

        val llmJob = launch(Dispatchers.IO) {
            // Each complete sentence goes to synthesis at once, so the first sentence can be
            // spoken while later tokens are still arriving.
            val splitter = SentenceSplitter { sentence ->
                sentenceIndex++
                if (t1Full == null) t1Full = System.currentTimeMillis()
                textChannel.trySend(sentence)
            }

            val t1Start = System.currentTimeMillis()
            try {
                llm.generate(userText) { token ->
                    onAssistantToken(token)
                    splitter.feed(token)
                }
            } catch (e: CloudLlmException) {
                Log.e(TAG, "cloud LLM error: ${e.userMessage}", e)
                onStatus(e.userMessage)
            } catch (e: Exception) {
                Log.e(TAG, "LLM error: ${e.message}", e)
                onStatus("网络异常，请检查连接后重试")
            } finally {
                // The finally block always flushes the partial sentence and closes the text
                // channel, even on failure or cancellation; without the close, synthJob's loop
                // would never end.
                totalLlmGenMs = System.currentTimeMillis() - t1Start
                splitter.flush()
                textChannel.close()
            }
        }

        // Metrics below are computed only after all three stages, including playback, have
        // finished.
        llmJob.join()
        synthJob.join()
        playJob.join()

        if (emitLatencyMetrics) {
            val totalMs = System.currentTimeMillis() - t0
            val lastCount = llm.lastTokenCount()
            // For example, 120 tokens over 4000 ms gives 30.0 tok/s, and zero elapsed time yields
            // 0.0 instead of dividing by zero.
            val llmTokS = if (totalLlmGenMs > 0) lastCount * 1000.0 / totalLlmGenMs else 0.0
            // Synthesis seconds per second of audio: 1500 ms spent on 3.0 s of audio gives 0.50.
            // Only clips reported through onSherpaClip add to these totals.
            val ttsRtf = if (totalTtsAudioSec > 0) (totalTtsSynthMs / 1000.0) / totalTtsAudioSec else 0.0
            val latency = RoundLatency(
                round = round,
                t0Ms = t0,
                t1Ms = t1Full,
                t2Ms = t2First,
                totalMs = totalMs,
                llmTokPerSec = llmTokS,
                ttsRtf = ttsRtf,
            )
            onLatencyLine(formatLatencyLine(latency))
            VoiceDebug.i(
                TAG,
                "ROUND_PERF #$round totalMs=$totalMs ttsRtf=${String.format(Locale.US, "%.2f", ttsRtf)}",
            )
        }
    }

    data class RoundLatency(
        val round: Int,
        val t0Ms: Long,
        val t1Ms: Long?,
        val t2Ms: Long?,
        val totalMs: Long,
        val llmTokPerSec: Double,
        val ttsRtf: Double,
    )

    /**
     * first is t1 − t0 and synth is t2 − t1, with a dash when a mark is missing. For example,
     * t0=1000, t1=1800 and t2=2300 give 800 and 500.
     */
    private fun formatLatencyLine(l: RoundLatency): String {
        val first = if (l.t1Ms != null) "${l.t1Ms - l.t0Ms}" else "—"
        val synth = if (l.t1Ms != null && l.t2Ms != null) "${l.t2Ms - l.t1Ms}" else "—"
        return buildString {
            append("[轮次 ${l.round}] ")
            append("首句=${first}ms, ")
            append("合成=${synth}ms, ")
            append("总=${l.totalMs}ms, ")
            append("LLM=${String.format(Locale.US, "%.1f", l.llmTokPerSec)} tok/s, ")
            append("TTS RTF=${String.format(Locale.US, "%.2f", l.ttsRtf)}")
        }
    }

    suspend fun speakText(
        text: String,
        ttsDir: File,
        selectedVoice: String? = null,
        emotionLabel: String = "idle",
        emotionEnabled: Boolean = false,
    ): Boolean = withContext(Dispatchers.IO) {
        val trimmed = text.trim()
        // Blank text, no loaded result, or TTS not ready returns false without touching the
        // router.
        if (trimmed.isEmpty()) return@withContext false
        val result = readiness.current() ?: return@withContext false
        if (!result.ttsReady) return@withContext false
        boundTtsDir = ttsDir
        ttsRouter.bindSherpaTtsDir(ttsDir)

        val queue = Channel<SynthesizedAudio>(Channel.UNLIMITED)
        val path = ttsRouter.synthesizeAndPlay(
            text = trimmed,
            index = 0,
            emotion = emotionLabel,
            voice = selectedVoice,
            emotionEnabled = emotionEnabled,
            audioChannel = queue,
            onFirstPlayback = { /* T2 未在此路径使用 */ },
            onSherpaClip = { /* the router queues the clip itself */ },
            onSpeakingLine = { /* ignore */ },
        )
        // Closed before reading, so the loop ends once the queued clip has played. Only the local
        // path's segments are played from this queue. For other paths the queue is left unread.
        queue.close()
        if (path == TtsPlaybackPath.SHERPA_LOCAL) {
            for (synth in queue) {
                tts.playAudio(synth) { /* ignore */ }
            }
        }
        // True when the router used any path, not only when local clips were played here.
        return@withContext path != TtsPlaybackPath.NONE
    }

    fun startDictation(hasMicPermission: Boolean): Boolean {
        // Refused during a conversation because both modes share the recognizer, and onAsrFinal
        // routes by dictationActive.
        if (conversationActive.get()) return false
        val result = readiness.current() ?: return false
        if (!result.asrReady) return false
        if (!hasMicPermission) {
            onStatus("需要麦克风权限")
            return false
        }
        dictationActive = true
        dictationDeferred = CompletableDeferred()
        micGranted = hasMicPermission
        asr.resetSession()
        val ok = asr.startRecording(hasMicPermission)
        // On a failed start the flags are reset, so onAsrFinal goes back to the conversation
        // route.
        if (!ok) {
            dictationActive = false
            dictationDeferred = null
        }
        return ok
    }

    suspend fun stopDictation(): String = withContext(Dispatchers.IO) {
        asr.stopRecording()
        val deferred = dictationDeferred
        dictationActive = false
        dictationDeferred = null
        // Waits at most 4000 ms for the final sentence; a timeout or no pending dictation yields
        // an empty string.
        withTimeoutOrNull(4000) { deferred?.await() }?.trim().orEmpty()
    }

    private fun setState(newState: ConversationState) {
        // Stored before the callback, so currentState and the endpoint check already see the new
        // value.
        state = newState
        onState(newState)
    }

    fun currentState(): ConversationState = state
    fun isConversationActive(): Boolean = conversationActive.get()

    fun release() {
        // Captured before stopConversation nulls the field, so the round's completion can still be
        // awaited below.
        val round = pipelineJob
        stopConversation()
        speakJob?.cancel()
        speakJob = null
        asr.release()
        // Cancelling does not stop a synthesis or a playback under way on the round's IO threads,
        // so the TTS engine is released once the round has finished with it.
        if (round != null) round.invokeOnCompletion { tts.release() } else tts.release()
        llm.shutdown()
        boundTtsDir = null
    }
}
