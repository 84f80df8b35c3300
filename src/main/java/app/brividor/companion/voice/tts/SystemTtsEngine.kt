/*
 * Wraps Android's TextToSpeech so a caller can suspend until one spoken utterance ends.
 * initialize() builds the engine on the main thread and waits for its init callback through a
 * deferred. speak() stores a per-utterance deferred in pendingUtterances, and the progress
 * listener completes it: true on done, false on error or stop. release() fails every outstanding
 * waiter and shuts the engine down, after which the next speak() initializes again.
 */
package app.brividor.companion.voice.tts

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 系统 TTS 兜底引擎，输出由系统直接播放。
 */
class SystemTtsEngine(
    private val appContext: Context,
    private val onStatus: (String) -> Unit,
) {
    private var tts: TextToSpeech? = null

    /**
     * Maps utterance id to its waiter; because each callback removes the entry before completing
     * it, each waiter is completed at most once even if several callbacks arrive for one id.
     */
    private val pendingUtterances = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    private val utteranceListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {}

        override fun onDone(id: String) {
            pendingUtterances.remove(id)?.complete(true)
        }

        @Deprecated("Deprecated in Java")
        override fun onError(id: String) {
            pendingUtterances.remove(id)?.complete(false)
        }

        override fun onError(id: String, errorCode: Int) {
            Log.e(TAG, "utterance error id=$id code=$errorCode")
            pendingUtterances.remove(id)?.complete(false)
        }

        // An utterance cut off by a later QUEUE_FLUSH or by stop() gets onStop, never onDone.
        override fun onStop(id: String, interrupted: Boolean) {
            pendingUtterances.remove(id)?.complete(false)
        }
    }

    @Volatile
    private var ready = false

    /** The init under way, which a second call awaits instead of starting another engine. */
    private var pendingInit: CompletableDeferred<Boolean>? = null

    val isReady: Boolean get() = ready

    suspend fun initialize(): Boolean = withContext(Dispatchers.Main) {
        if (ready && tts != null) return@withContext true
        // A caller arriving while an init is in flight gets that init's result instead of creating
        // a second TextToSpeech.
        pendingInit?.let { return@withContext it.await() }
        // An engine whose init failed is shut down before a new one replaces it.
        tts?.shutdown()
        val init = CompletableDeferred<Boolean>()
        pendingInit = init
        // The callback reads tts back instead of capturing the new engine; if release() has nulled
        // tts before the callback runs, init completes false.
        tts = TextToSpeech(appContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val engine = tts ?: run {
                    init.complete(false)
                    return@TextToSpeech
                }
                // Chinese is tried first, and the device default is used when Chinese data is
                // missing or unsupported; ready is set either way.
                val langResult = engine.setLanguage(Locale.CHINESE)
                if (langResult == TextToSpeech.LANG_MISSING_DATA ||
                    langResult == TextToSpeech.LANG_NOT_SUPPORTED
                ) {
                    engine.setLanguage(Locale.getDefault())
                }
                engine.setOnUtteranceProgressListener(utteranceListener)
                ready = true
                Log.i(TAG, "System TTS ready")
                init.complete(true)
            } else {
                Log.e(TAG, "System TTS init failed: status=$status")
                init.complete(false)
            }
        }
        // The finally block clears pendingInit even when the await is cancelled, so a later call
        // starts a new init rather than awaiting a deferred nobody completes.
        try {
            init.await()
        } finally {
            pendingInit = null
        }
    }

    /** 朗读文本，挂起直到播完或失败。 */
    suspend fun speak(text: String): Boolean = withContext(Dispatchers.Main) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return@withContext false
        if (!ready || tts == null) {
            if (!initialize()) return@withContext false
        }
        val engine = tts ?: return@withContext false
        // A random id gives each call its own map key; QUEUE_FLUSH cuts off any earlier utterance,
        // whose waiter then receives onStop and resolves false.
        val utteranceId = "sys_tts_${UUID.randomUUID()}"
        val done = CompletableDeferred<Boolean>()
        pendingUtterances[utteranceId] = done
        val params = Bundle().apply {
            putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId)
        }
        val queueResult = engine.speak(
            trimmed,
            TextToSpeech.QUEUE_FLUSH,
            params,
            utteranceId,
        )
        // A rejected request gets no listener callback, so its entry is removed here or it would
        // never be completed.
        if (queueResult != TextToSpeech.SUCCESS) {
            pendingUtterances.remove(utteranceId)
            Log.e(TAG, "speak rejected: $queueResult")
            return@withContext false
        }
        onStatus("正在使用系统语音")
        // Resolves true only through onDone; errors, stops and release() all yield false.
        done.await()
    }

    /**
     * Completing waiters and pendingInit with false lets suspended speak() and initialize() calls
     * return rather than hang once the engine is gone.
     */
    fun release() {
        pendingUtterances.values.forEach { it.complete(false) }
        pendingUtterances.clear()
        pendingInit?.complete(false)
        tts?.stop()
        tts?.shutdown()
        tts = null
        ready = false
    }

    companion object {
        private const val TAG = "SystemTtsFallback"
    }
}
