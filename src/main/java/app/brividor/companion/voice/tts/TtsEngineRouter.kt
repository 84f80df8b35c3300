/*
 * Chooses a speech backend for each line of text, trying the cloud client first when it is enabled
 * and the offline Sherpa model second. The offline model is loaded lazily from the directory given
 * to bindSherpaTtsDir, and only when validateModelDir accepts it. Cloud output is played here as a
 * WAV file, while Sherpa audio is sent into the caller's channel for playback elsewhere. Every
 * synthesizeAndPlay call that gets past the empty-text check records the chosen tier in lastPath.
 */
package app.brividor.companion.voice.tts

import android.util.Log
import app.brividor.companion.voice.TtsPlaybackPath
import app.brividor.companion.voice.cloud.CloudTtsClient
import app.brividor.companion.voice.cloud.CloudTtsPlayback
import java.io.File
import kotlinx.coroutines.channels.Channel

/**
 * 统一 TTS 合成入口：阿里云优先，Sherpa MeloTTS 离线兜底。
 */
class TtsEngineRouter(
    private val cloudTts: CloudTtsClient,
    private val sherpaTts: OfflineTtsEngine,
) {
    /**
     * Null until bindSherpaTtsDir runs; until then sherpaFilesReady and tryLoadSherpaIfFilesReady
     * both return false.
     */
    @Volatile
    private var sherpaTtsDir: File? = null

    @Volatile
    var lastPath: TtsPlaybackPath = TtsPlaybackPath.NONE
        private set

    fun bindSherpaTtsDir(dir: File) {
        sherpaTtsDir = dir
    }

    fun sherpaFilesReady(): Boolean {
        val dir = sherpaTtsDir ?: return false
        // validateModelDir returns null only when the directory and all three model files exist.
        return TtsModelConfig.validateModelDir(dir) == null
    }

    fun sherpaModelLoaded(): Boolean = sherpaTts.isModelLoaded

    /** Sherpa 模型未加载时，若模型文件已就绪则尝试加载。 */
    fun tryLoadSherpaIfFilesReady(): Boolean {
        // An already loaded model returns true at once, without checking the files again.
        if (sherpaTts.isModelLoaded) return true
        val dir = sherpaTtsDir ?: return false
        if (TtsModelConfig.validateModelDir(dir) != null) {
            Log.d(TAG, "Sherpa TTS 文件未就绪，跳过加载")
            return false
        }
        Log.i(TAG, "Sherpa TTS 文件已就绪，尝试加载模型…")
        val loaded = sherpaTts.loadModel(dir)
        if (loaded) {
            Log.i(TAG, "Sherpa TTS 加载成功")
        } else {
            Log.w(TAG, "Sherpa TTS 加载失败")
        }
        return loaded
    }

    /**
     * Reports the best tier that could be tried, without synthesizing anything; an enabled cloud
     * client counts even if its next request fails, and Sherpa counts when its files exist but are
     * not yet loaded.
     */
    fun highestReachableTier(): TtsPlaybackPath = when {
        cloudTts.isEnabled() -> TtsPlaybackPath.EDGE_CLOUD
        sherpaTts.isModelLoaded || sherpaFilesReady() -> TtsPlaybackPath.SHERPA_LOCAL
        else -> TtsPlaybackPath.NONE
    }

    /**
     * 合成并播放。Sherpa 路径经 [audioChannel] 送出音频；云端直接播放 WAV 文件。
     */
    suspend fun synthesizeAndPlay(
        text: String,
        index: Int,
        emotion: String = "idle",
        voice: String? = null,
        emotionEnabled: Boolean = false,
        audioChannel: Channel<SynthesizedAudio>,
        onFirstPlayback: () -> Unit,
        onSherpaClip: (SynthesizedAudio) -> Unit,
        onSpeakingLine: (String) -> Unit,
    ): TtsPlaybackPath {
        val trimmed = text.trim()
        // Blank text returns NONE without touching either backend, and lastPath keeps its previous
        // value.
        if (trimmed.isEmpty()) return TtsPlaybackPath.NONE

        // A null cloud result falls through to Sherpa; when the cloud is disabled the code goes
        // straight to Sherpa.
        if (cloudTts.isEnabled()) {
            val cloudResult = cloudTts.synthesize(trimmed, emotion, voice, emotionEnabled)
            if (cloudResult != null) {
                Log.i(TAG, "selected=ALIYUN_CLOUD voice=${cloudResult.voice} synthMs=${cloudResult.synthMs}")
                // onSpeakingLine fires before playWav is called, and lastPath is updated only
                // after playWav returns.
                onSpeakingLine(trimmed)
                CloudTtsPlayback.playWav(cloudResult.file, onFirstPlayback)
                lastPath = TtsPlaybackPath.EDGE_CLOUD
                return lastPath
            }
            Log.w(TAG, "降级原因: 阿里云 TTS 失败，尝试 Sherpa 本地")
        }

        // The boolean result is ignored here because isModelLoaded is checked directly on the next
        // line.
        tryLoadSherpaIfFilesReady()

        if (!sherpaTts.isModelLoaded) {
            // This check only chooses the log message, separating a failed load from files that
            // are absent.
            if (sherpaFilesReady()) {
                Log.w(TAG, "降级原因: Sherpa 文件就绪但模型加载失败")
            } else {
                Log.w(TAG, "降级原因: Sherpa TTS 文件/模型未就绪")
            }
            Log.e(TAG, "selected=NONE 云端与 Sherpa 均失败")
            lastPath = TtsPlaybackPath.NONE
            return lastPath
        }

        val sherpaResult = sherpaTts.synthesize(trimmed, index)
        if (sherpaResult == null) {
            Log.w(TAG, "降级原因: Sherpa TTS 合成失败")
            Log.e(TAG, "selected=NONE 云端与 Sherpa 均失败")
            lastPath = TtsPlaybackPath.NONE
            return lastPath
        }
        // onSherpaClip sees the clip before it enters the channel; send suspends while the channel
        // is full, so lastPath is set only once the clip has been accepted.
        onSherpaClip(sherpaResult)
        Log.i(TAG, "selected=SHERPA_LOCAL rtf=${sherpaResult.rtf}")
        audioChannel.send(sherpaResult)
        lastPath = TtsPlaybackPath.SHERPA_LOCAL
        return lastPath
    }

    companion object {
        private const val TAG = "TtsEngineRouter"
    }
}
