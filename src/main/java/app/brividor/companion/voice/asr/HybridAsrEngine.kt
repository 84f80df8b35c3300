/*
 * Chooses between a cloud streaming engine and the local Sherpa engine each time recording starts,
 * and records the choice in `lastPath`. `stopRecording` routes by `lastPath`, while reset and
 * release go to both engines. `lastPath` is volatile so other threads read the latest choice.
 */
package app.brividor.companion.voice.asr

import android.util.Log
import app.brividor.companion.voice.cloud.CloudStreamingAsrEngine
import java.io.File

/**
 * 混合 ASR：优先云端流式，失败时回退 Sherpa 本地。
 */
class HybridAsrEngine(
    private val cloud: CloudStreamingAsrEngine,
    private val sherpa: StreamingAsrEngine,
) {
    fun isCloudAvailable(): Boolean = cloud.isAvailable()
    fun isSherpaLoaded(): Boolean = sherpa.isModelLoaded()

    /** 单条流水线使用的 ASR 路径（每轮 start 后更新） */
    @Volatile
    var lastPath: AsrPlaybackPath = AsrPlaybackPath.NONE
        private set

    /**
     * True if either path can run; cloud availability alone counts even when no local model is
     * loaded.
     */
    fun isModelLoaded(): Boolean = cloud.isAvailable() || sherpa.isModelLoaded()

    fun isRecording(): Boolean = cloud.isRecording || sherpa.isRecording()

    /**
     * Only the local engine loads files; the cloud engine is unaffected.
     */
    fun loadModel(modelDir: File): Boolean = sherpa.loadModel(modelDir)

    /**
     * Tries the cloud first when it is available, and falls to Sherpa if the cloud start fails.
     * Sherpa is tried only with a loaded model; for example, with the cloud unavailable and Sherpa
     * loaded and starting, the result is `SHERPA_LOCAL`.
     */
    fun startRecording(hasRecordPermission: Boolean): Boolean {
        if (cloud.isAvailable()) {
            if (cloud.startRecording(hasRecordPermission)) {
                lastPath = AsrPlaybackPath.CLOUD
                Log.i(TAG, "selected=CLOUD")
                return true
            }
            Log.w(TAG, "降级原因: 云端 ASR 失败，尝试 Sherpa")
        }
        return if (sherpa.isModelLoaded() && sherpa.startRecording(hasRecordPermission)) {
            lastPath = AsrPlaybackPath.SHERPA_LOCAL
            Log.i(TAG, "selected=SHERPA_LOCAL")
            true
        } else {
            lastPath = AsrPlaybackPath.NONE
            Log.e(TAG, "selected=NONE")
            false
        }
    }

    fun stopRecording() {
        when (lastPath) {
            AsrPlaybackPath.CLOUD -> cloud.stopRecording()
            AsrPlaybackPath.SHERPA_LOCAL -> sherpa.stopRecording()
            // With no recorded path, both engines are stopped.
            AsrPlaybackPath.NONE -> {
                cloud.stopRecording()
                sherpa.stopRecording()
            }
        }
    }

    /**
     * Resets both engines no matter which path was used, and leaves `lastPath` unchanged.
     */
    fun resetSession() {
        cloud.resetSession()
        sherpa.resetSession()
    }

    fun release() {
        cloud.release()
        sherpa.release()
        lastPath = AsrPlaybackPath.NONE
    }

    companion object {
        private const val TAG = "HybridAsr"
    }
}
