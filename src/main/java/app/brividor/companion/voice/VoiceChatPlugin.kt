/*
 * Connects a JavaScript caller, through Capacitor, to a native voice pipeline of speech
 * recognition, speech synthesis and a cloud language model. One ConversationOrchestrator is built
 * lazily and shared by every plugin method, and its callbacks are forwarded to JavaScript as
 * listener events. Methods that need engines first run bootstrapAndRefresh, which checks readiness
 * with the cloud engines first and only falls back to local model files when that fails, and then
 * act on the orchestrator from coroutines on the plugin scope. The orchestrator field and the
 * bootstrapsInProgress counter are shared state: release and destroy leave the orchestrator alone
 * while a bootstrap runs, and the last bootstrap to finish after a destroy releases it.
 */
package app.brividor.companion.voice

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log

import androidx.core.content.ContextCompat

import app.brividor.companion.BuildConfig
import app.brividor.companion.voice.asr.AsrModelConfig
import app.brividor.companion.voice.asr.HybridAsrEngine
import app.brividor.companion.voice.asr.StreamingAsrEngine
import app.brividor.companion.voice.cloud.CloudAsrSettings
import app.brividor.companion.voice.cloud.CloudLlmInference
import app.brividor.companion.voice.cloud.CloudLlmSettings
import app.brividor.companion.voice.cloud.CloudStreamingAsrEngine
import app.brividor.companion.voice.cloud.CloudTtsClient
import app.brividor.companion.voice.cloud.CloudTtsSettings
import app.brividor.companion.voice.tts.OfflineTtsEngine
import app.brividor.companion.voice.tts.TtsModelConfig

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@CapacitorPlugin(name = "VoiceChat")
class VoiceChatPlugin : Plugin() {
    companion object {
        private const val TAG = "VoiceChatPlugin"
    }

    /**
     * While above 0, release() and handleOnDestroy() leave the orchestrator in place so the
     * instance bootstrapAndRefresh is refreshing is not released under it. A count, so the first
     * of two overlapping bootstraps to end does not clear it for the other.
     */
    @Volatile
    private var bootstrapsInProgress = 0

    override fun load() {
        // Turns the debug flag off each time Capacitor loads the plugin.
        VoiceDebug.enabled = false
    }

    /**
     * A SupervisorJob means one failing plugin coroutine does not cancel the others.
     * bootstrapAndRefresh checks job.isActive to tell whether handleOnDestroy has already
     * cancelled it.
     */
    private val job = SupervisorJob()
    /**
     * Main.immediate runs a launched block at once, without re-dispatching, when the caller is
     * already on the main thread, so each coroutine starts on main.
     */
    private val scope = CoroutineScope(job + Dispatchers.Main.immediate)

    /**
     * Null until ensureOrchestrator builds it, and set back to null by release, handleOnDestroy or
     * the end of the last bootstrap after a destroy.
     */
    private var orchestrator: ConversationOrchestrator? = null

    private fun cloudSettings(): CloudLlmSettings = CloudLlmSettings(
        baseUrl = BuildConfig.CLOUD_LLM_BASE_URL,
        apiKey = BuildConfig.CLOUD_LLM_API_KEY,
        modelName = BuildConfig.CLOUD_LLM_MODEL,
    )

    private fun cloudAsrSettings(): CloudAsrSettings = CloudAsrSettings(
        apiBaseUrl = BuildConfig.BRIVIDOR_API_BASE_URL,
    )

    private fun cloudTtsSettings(): CloudTtsSettings = CloudTtsSettings(
        apiBaseUrl = BuildConfig.BRIVIDOR_API_BASE_URL,
    )

    /**
     * Returns the cached instance if there is one; otherwise it builds all the engines and stores
     * the new orchestrator. The ASR final-sentence callbacks read the orchestrator field when they
     * fire, not a captured local, so sentences that arrive after the field is cleared are dropped.
     */
    internal fun ensureOrchestrator(): ConversationOrchestrator {
        orchestrator?.let { return it }
        // The local and cloud recognizers both emit partial results as the same "liveAsr" event,
        // so JavaScript cannot tell which engine produced a partial.
        val asrEngine = StreamingAsrEngine(
            onPartialText = { text -> emitEvent("liveAsr", JSObject().put("text", text)) },
            onFinalSentence = { sentence, _ ->
                orchestrator?.onAsrFinal(sentence)
            },
            onStatus = { message -> emitStatus(message) },
        )
        val cloudAsrEngine = CloudStreamingAsrEngine(
            settings = cloudAsrSettings(),
            onPartialText = { text -> emitEvent("liveAsr", JSObject().put("text", text)) },
            onFinalSentence = { sentence, _ ->
                orchestrator?.onAsrFinal(sentence)
            },
            onStatus = { message -> emitStatus(message) },
        )
        val asr = HybridAsrEngine(cloudAsrEngine, asrEngine)
        // Synthesized audio is cached in a subfolder of the app cache directory, which the system
        // may clear.
        val cloudTts = CloudTtsClient(
            settings = cloudTtsSettings(),
            cacheDir = File(context.cacheDir, "aliyun-tts"),
        )
        // The offline engine gets the application context rather than the plugin's context.
        val offlineTts = OfflineTtsEngine(context.applicationContext, { message -> emitStatus(message) })
        val llm = CloudLlmInference(cloudSettings())
        // The arguments are positional and their order must match the constructor. Two callbacks
        // are no-ops and the last flag is false. Enum names are lowercased for JavaScript, so a
        // constant named FOO_BAR is sent as "foo_bar".
        val instance = ConversationOrchestrator(
            scope,
            llm,
            asr,
            cloudTts,
            offlineTts,
            { state ->
                emitEvent("state", JSObject().put("state", state.name.lowercase()))
            },
            { _ -> },
            { text, round ->
                emitEvent(
                    "userUtterance",
                    JSObject().put("text", text).put("round", round)
                )
            },
            { token ->
                emitEvent("assistantToken", JSObject().put("token", token))
            },
            { line ->
                emitEvent("speakingLine", JSObject().put("text", line))
            },
            { path ->
                emitEvent("ttsPath", JSObject().put("path", path.name.lowercase()))
            },
            { path ->
                emitEvent("asrPath", JSObject().put("path", path.name.lowercase()))
            },
            { _ -> },
            { message -> emitStatus(message) },
            false,
        )
        orchestrator = instance
        return instance
    }

    private fun emitStatus(message: String) {
        emitEvent("status", JSObject().put("message", message))
    }

    private fun emitEvent(event: String, data: JSObject) {
        notifyListeners(event, data)
    }

    /**
     * The !! throws if the platform returns null. In the launched methods that exception is caught
     * and the call is rejected.
     */
    private fun externalRoot(): File = context.getExternalFilesDir(null)!!

    /**
     * Read on each call, so a permission granted or revoked while the app runs is seen at once.
     */
    private fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * With no orchestrator, every readiness flag is false, engineMode is "unavailable" and both
     * paths are "none". Only modelFilesReady and ttsFilesReady can still be true, because they
     * come from the files on disk.
     */
    private fun putEngineStatus(ret: JSObject) {
        val result = orchestrator?.currentLoadResult()
        val asrDir = VoiceModelPaths.asrDir(externalRoot())
        val ttsDir = VoiceModelPaths.ttsDir(externalRoot())
        // A null from validateModelDir counts as a valid directory, and both the ASR and TTS
        // directories must pass. For example, with no orchestrator and both directories valid,
        // this gives ttsFilesReady true and available false.
        val modelFilesReady =
            AsrModelConfig.validateModelDir(asrDir) == null &&
                TtsModelConfig.validateModelDir(ttsDir) == null
        val ttsPath = orchestrator?.lastTtsPath()?.name?.lowercase() ?: "none"
        ret.put("asrReady", result?.asrReady == true)
        ret.put("ttsReady", result?.ttsReady == true)
        ret.put("llmReady", result?.llmReady == true)
        ret.put(
            "ttsFilesReady",
            (result?.ttsFilesReady == true) || modelFilesReady,
        )
        ret.put("modelFilesReady", modelFilesReady)
        ret.put("cloudTtsEnabled", result?.cloudTtsEnabled == true)
        ret.put("cloudAsrEnabled", result?.cloudAsrEnabled == true)
        ret.put("engineMode", (result?.mode ?: VoiceEngineMode.UNAVAILABLE).name.lowercase())
        ret.put("available", result?.canStartNativeConversation == true)
        // The second operand uses the smart-cast result, because the first being true proves
        // result is not null.
        ret.put(
            "sherpaReady",
            result?.asrSherpaReady == true && result.ttsSherpaReady,
        )
        ret.put("lastTtsPath", ttsPath)
        val asrPath = orchestrator?.lastAsrPath()?.name?.lowercase() ?: "none"
        ret.put("lastAsrPath", asrPath)
        // Always false here.
        ret.put("usingSystemFallback", false)
    }

    // Checks cloud engines first; only fetches local models when the cloud path is not fully usable.
    private suspend fun bootstrapAndRefresh(reason: String): VoiceLoadResult {
        // Counted down in the finally block, so an exception or either early return still lets
        // release() and handleOnDestroy() tear down again.
        bootstrapsInProgress++
        try {
            val root = externalRoot()
            val orch = ensureOrchestrator()
            // Readiness is checked on the IO dispatcher. The ":cloudFirst" suffix separates this
            // pass's reason from the second pass below.
            val cloudResult = withContext(Dispatchers.IO) {
                orch.refreshEngineReadiness(
                    asrDir = VoiceModelPaths.asrDir(root),
                    ttsDir = VoiceModelPaths.ttsDir(root),
                    reason = "$reason:cloudFirst",
                )
            }
            // All three must hold to skip the local bootstrap. If cloud ASR works but cloud TTS
            // does not, local models are still ensured, even if a conversation could already
            // start.
            if (cloudResult.cloudAsrEnabled &&
                cloudResult.cloudTtsEnabled &&
                cloudResult.canStartNativeConversation
            ) {
                return cloudResult
            }
            // Runs on the scope's main dispatcher, and its progress messages are forwarded as
            // "status" events.
            VoiceModelBootstrap.ensureModels(context, root) { message -> emitStatus(message) }
            // This second refresh reads the model directories again after ensureModels, and passes
            // the plain reason.
            return withContext(Dispatchers.IO) {
                orch.refreshEngineReadiness(
                    asrDir = VoiceModelPaths.asrDir(root),
                    ttsDir = VoiceModelPaths.ttsDir(root),
                    reason = reason,
                )
            }
        } finally {
            // A destroy during the bootstrap left the orchestrator to it: the last one releases it.
            if (--bootstrapsInProgress == 0 && !job.isActive) {
                // Runs only when a destroy happened during the bootstrap and this is the last
                // bootstrap to finish. A bare release() call during a bootstrap is not retried
                // here, because the job is still active then.
                orchestrator?.release()
                orchestrator = null
            }
        }
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        val ret = JSObject()
        putEngineStatus(ret)
        call.resolve(ret)
    }

    @PluginMethod
    fun loadModels(call: PluginCall) {
        scope.launch {
            try {
                val result = bootstrapAndRefresh("loadModels")
                val ret = JSObject()
                putEngineStatus(ret)
                // The status object is built before this check but is dropped when the call is
                // rejected.
                if (!result.canStartNativeConversation) {
                    call.reject("语音引擎未就绪（需要 ASR 与 TTS 至少各一路可用）")
                    return@launch
                }
                call.resolve(ret)
            } catch (e: Exception) {
                Log.e(TAG, "loadModels failed", e)
                call.reject(e.message ?: "loadModels failed")
            }
        }
    }

    @PluginMethod
    fun startConversation(call: PluginCall) {
        // Checked before any bootstrap work, and read again below, because the bootstrap suspends
        // and the permission may change meanwhile.
        if (!hasMicPermission()) {
            call.reject("需要麦克风权限", "MIC_PERMISSION")
            return
        }
        scope.launch {
            try {
                val refreshed = bootstrapAndRefresh("startConversation")
                Log.i(
                    TAG,
                    "startConversation refresh mode=${refreshed.mode} ttsReady=${refreshed.ttsSherpaReady} ttsFiles=${refreshed.ttsFilesReady}",
                )
                if (!refreshed.canStartNativeConversation) {
                    call.reject("无法启动对话：语音引擎未就绪")
                    return@launch
                }
                // ensureOrchestrator is called again rather than reusing an instance from before
                // the suspension, so it returns whatever instance the field holds now.
                val ok = ensureOrchestrator().startConversation(hasMicPermission())
                if (ok) {
                    val ret = JSObject()
                    putEngineStatus(ret)
                    call.resolve(ret)
                } else {
                    call.reject("无法启动对话")
                }
            } catch (e: Exception) {
                Log.e(TAG, "startConversation failed", e)
                call.reject(e.message ?: "startConversation failed")
            }
        }
    }

    @PluginMethod
    fun speakText(call: PluginCall) {
        // A missing or all-whitespace text is rejected before any bootstrap runs.
        val text = call.getString("text")?.trim().orEmpty()
        if (text.isEmpty()) {
            call.reject("文本为空")
            return
        }
        // A blank voice becomes null, a blank emotion becomes "idle", and a missing emotionEnabled
        // becomes false.
        val voice = call.getString("voice")?.trim()?.takeIf { it.isNotEmpty() }
        val emotion = call.getString("emotion")?.trim()?.takeIf { it.isNotEmpty() } ?: "idle"
        val emotionEnabled = call.getBoolean("emotionEnabled", false) == true
        scope.launch {
            try {
                val refreshed = bootstrapAndRefresh("speakText")
                // Only TTS readiness is needed, so speaking works even when ASR is unavailable.
                if (!refreshed.ttsReady) {
                    call.reject("语音功能暂不可用")
                    return@launch
                }
                val root = externalRoot()
                // The orchestrator's speakText runs on the IO dispatcher, and its Boolean decides
                // whether the call resolves or is rejected.
                val ok = withContext(Dispatchers.IO) {
                    ensureOrchestrator().speakText(
                        text = text,
                        ttsDir = VoiceModelPaths.ttsDir(root),
                        selectedVoice = voice,
                        emotionLabel = emotion,
                        emotionEnabled = emotionEnabled,
                    )
                }
                if (ok) {
                    call.resolve()
                } else {
                    call.reject("语音播放失败")
                }
            } catch (e: Exception) {
                Log.e(TAG, "speakText failed", e)
                call.reject(e.message ?: "speakText failed")
            }
        }
    }

    @PluginMethod
    fun startDictation(call: PluginCall) {
        if (!hasMicPermission()) {
            call.reject("需要麦克风权限", "MIC_PERMISSION")
            return
        }
        scope.launch {
            try {
                val refreshed = bootstrapAndRefresh("startDictation")
                // Only ASR readiness is needed, not TTS or the language model.
                if (!refreshed.asrReady) {
                    call.reject("语音功能暂不可用")
                    return@launch
                }
                val ok = ensureOrchestrator().startDictation(hasMicPermission())
                if (ok) call.resolve() else call.reject("无法开始录音")
            } catch (e: Exception) {
                Log.e(TAG, "startDictation failed", e)
                call.reject(e.message ?: "startDictation failed")
            }
        }
    }

    @PluginMethod
    fun stopDictation(call: PluginCall) {
        // No bootstrap runs here. If no orchestrator exists, ensureOrchestrator builds a fresh one
        // and the call resolves with whatever its stopDictation returns.
        scope.launch {
            try {
                val text = ensureOrchestrator().stopDictation()
                call.resolve(JSObject().put("text", text))
            } catch (e: Exception) {
                Log.e(TAG, "stopDictation failed", e)
                call.reject(e.message ?: "stopDictation failed")
            }
        }
    }

    @PluginMethod
    fun stopConversation(call: PluginCall) {
        // Does nothing when no orchestrator exists, and the call is always resolved.
        orchestrator?.stopConversation()
        call.resolve()
    }

    @PluginMethod
    fun release(call: PluginCall) {
        // During a bootstrap the call resolves without releasing anything, and the orchestrator
        // stays in place after the bootstrap ends.
        if (bootstrapsInProgress > 0) {
            Log.w(TAG, "release ignored: bootstrap in progress")
            call.resolve()
            return
        }
        orchestrator?.release()
        orchestrator = null
        call.resolve()
    }

    override fun handleOnDestroy() {
        // The orchestrator is kept if a bootstrap is running, and released when it ends; cancelling
        // the job still stops every pending plugin coroutine.
        if (bootstrapsInProgress == 0) {
            orchestrator?.release()
            orchestrator = null
        }
        // Cancelled after the counter check. Cancelling makes job.isActive false, which is what
        // the finally block in bootstrapAndRefresh checks when it decides whether to release.
        job.cancel()
        super.handleOnDestroy()
    }
}
