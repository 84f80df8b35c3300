/*
 * Wraps a sherpa-onnx OfflineTts model and an Android AudioTrack. loadModel builds the engine from
 * a validated directory. synthesize returns PCM without playing it, playAudio and
 * synthesizeAndPlay push float PCM through playPcm, and saveLastAsWav writes the most recent
 * GeneratedAudio. The fields tts, audioTrack and lastGenerated are shared state: each load or
 * playback first frees the previous track, and release frees everything unless a load is running.
 * loadModel must succeed before synthesis. Most failures are reported through onStatus and a false
 * or null return, but playAudio lets exceptions from playPcm reach its caller.
 */
package app.brividor.companion.voice.tts

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import com.k2fsa.sherpa.onnx.GeneratedAudio
import com.k2fsa.sherpa.onnx.OfflineTts
import java.io.File
import kotlin.math.abs

/**
 * TTS engine layer — pure synthesis + audio output.
 *
 * This class only knows how to load a model, synthesize text into PCM,
 * and play PCM through AudioTrack.
 */
class OfflineTtsEngine(
    private val appContext: Context? = null,
    private val onStatus: (String) -> Unit,
) {
    /**
     * Null means no model is loaded. isModelLoaded reads it, and loadModel clears it before
     * building a replacement.
     */
    private var tts: OfflineTts? = null
    /**
     * The last played track stays held after playPcm returns, until the next playback, load or
     * release frees it.
     */
    private var audioTrack: AudioTrack? = null
    /**
     * Both synthesize and synthesizeAndPlay set this, so saveLastAsWav saves whichever of them ran
     * last, even if that audio was never played.
     */
    private var lastGenerated: GeneratedAudio? = null
    @Volatile private var loading = false

    /**
     * 加载已解压的 sherpa-onnx OfflineTts 模型目录。
     * 失败返回 false，不抛异常导致闪退。
     */
    fun loadModel(modelDir: File): Boolean {
        // validateModelDir yields an error message or null. On a message, loading never starts and
        // the previously loaded model, if any, stays in place.
        TtsModelConfig.validateModelDir(modelDir)?.let { err ->
            Log.e(TAG, "validate failed: $err")
            onStatus(err)
            return false
        }
        // Taking the lock means a concurrent release either finishes before the flag is set or
        // sees the flag and skips.
        synchronized(this) { loading = true }
        val startMs = System.currentTimeMillis()
        return try {
            // The old track and model are freed before the new one is built, so if construction
            // throws, tts stays null and the engine ends up unloaded rather than keeping the old
            // model.
            releaseAudioTrack()
            tts?.release()
            tts = null
            val config = TtsModelConfig.buildOfflineTtsConfig(modelDir)
            Log.i(TAG, "Loading TTS model from ${modelDir.absolutePath} numThreads=${TtsModelConfig.NUM_THREADS}")
            tts = OfflineTts(config = config)
            val elapsed = System.currentTimeMillis() - startMs
            val rate = tts!!.sampleRate()
            val status = "TTS 模型加载成功 (${elapsed}ms)\n引擎采样率: ${rate} Hz\n${modelDir.absolutePath}"
            Log.i(TAG, status)
            onStatus(status)
            true
        } catch (e: UnsatisfiedLinkError) {
            val msg = "JNI 库加载失败（sherpa-onnx-jni）：${e.message}"
            Log.e(TAG, msg, e)
            onStatus(msg)
            false
        } catch (e: Exception) {
            val msg = "TTS 模型加载失败：${e.message}"
            Log.e(TAG, msg, e)
            onStatus(msg)
            false
        } finally {
            // Runs after success and after both failure paths, so a failed load never leaves
            // release blocked.
            loading = false
        }
    }

    /**
     * 合成一段文本音频（不播放），返回 [SynthesizedAudio]。
     * 调用方决定何时播放、是否丢弃、是否落盘。
     */
    fun synthesize(text: String, index: Int = 0): SynthesizedAudio? {
        // Unlike synthesizeAndPlay, no status message is sent here; the caller only gets null.
        if (tts == null || text.isBlank()) return null
        return try {
            val startMs = System.currentTimeMillis()
            val g = tts!!.generate(text = text.trim(), sid = 0, speed = 1.0f)
            val endMs = System.currentTimeMillis()
            val synthMs = endMs - startMs
            // An empty result returns null without logging stats or replacing lastGenerated.
            if (g.samples.isEmpty()) return null
            logPcmStats("synthesize", g.samples, g.sampleRate)
            val durationSec = g.samples.size.toDouble() / g.sampleRate.toDouble()
            // Real-time factor: 24000 samples at 24000 Hz is 1.0 s of audio; a synthMs of 500
            // gives rtf 0.5, meaning synthesis ran faster than playback would.
            val rtf = if (durationSec > 0) (synthMs / 1000.0) / durationSec else 0.0
            lastGenerated = g
            Log.i(TAG, "TTS_PIPELINE SYNTH_DONE #$index synthMs=$synthMs rtf=$rtf audioSec=$durationSec text='${text}'")
            SynthesizedAudio(
                text = text.trim(),
                samples = g.samples,
                sampleRate = g.sampleRate,
                synthMs = synthMs,
                synthEndMs = endMs,
                durationSec = durationSec,
                rtf = rtf,
                numSamples = g.samples.size,
                index = index,
            )
        } catch (e: Exception) {
            Log.e(TAG, "synthesize failed #$index: ${e.message}", e)
            null
        }
    }

    /**
     * 将已合成好的 [SynthesizedAudio] 通过 AudioTrack 播放完成。
     * @param onPlaybackStart 在写入 AudioTrack 之前调用
     * @return 实际播放耗时 (ms) = AudioTrack write() 阻塞时间
     */
    fun playAudio(audio: SynthesizedAudio, onPlaybackStart: (() -> Unit)? = null): Long {
        // The callback runs before the track is built, so it has already fired even if playPcm
        // then throws; that exception is not caught here.
        onPlaybackStart?.invoke()
        // playPcm() 内部的阻塞式 write() 是真正等待播放完毕的耗时点
        val t0 = System.currentTimeMillis()
        playPcm(audio.samples, audio.sampleRate)
        // Besides the blocking write, this also counts track setup, the tail wait and stop.
        val elapsed = System.currentTimeMillis() - t0
        Log.i(TAG, "TTS_PIPELINE PLAY_DONE #${audio.index} playMs=$elapsed samples=${audio.numSamples}")
        return elapsed
    }

    /**
     * 合成并播放音频。
     * @return 成功返回 [SynthesisStats]；失败/跳过返回 null。
     */
    fun synthesizeAndPlay(text: String): SynthesisStats? {
        // tts is read once into a local, so the rest of the call uses one engine even if the field
        // changes meanwhile.
        val engine = tts
        if (engine == null) {
            onStatus("请先加载模型")
            return null
        }
        if (text.isBlank()) {
            onStatus("请输入要合成的文字")
            return null
        }
        return try {
            Log.i(TAG, "generate start, text length=${text.length}")
            val startMs = System.currentTimeMillis()
            val generated = engine.generate(
                text = text.trim(),
                sid = 0,
                speed = 1.0f,
            )
            val synthMs = System.currentTimeMillis() - startMs
            if (generated.samples.isEmpty()) {
                onStatus("合成结果为空（samples=0），请检查输入文字或模型")
                return null
            }
            logPcmStats("synthesizeAndPlay", generated.samples, generated.sampleRate)
            val engineRate = engine.sampleRate()
            val durationSec = generated.samples.size.toDouble() / generated.sampleRate.toDouble()
            val rtf = if (durationSec > 0) (synthMs / 1000.0) / durationSec else 0.0
            Log.i(
                TAG,
                "generate ok: synthMs=$synthMs, samples=${generated.samples.size}, " +
                    "sampleRate=${generated.sampleRate}, engineRate=$engineRate, duration=${durationSec}s, RTF=$rtf",
            )
            lastGenerated = generated
            // Playback blocks the calling thread. An exception from playPcm is caught below and
            // reported as a synthesis failure, although lastGenerated is already set.
            playPcm(generated.samples, generated.sampleRate)
            SynthesisStats(
                synthMs = synthMs,
                durationSec = durationSec,
                rtf = rtf,
                sampleRate = generated.sampleRate,
                numSamples = generated.samples.size,
            )
        } catch (e: Exception) {
            val msg = "合成失败：${e.message}"
            Log.e(TAG, msg, e)
            onStatus(msg)
            null
        }
    }

    /**
     * 将最近一次合成结果保存为 WAV 文件。
     */
    fun saveLastAsWav(file: File): Boolean {
        val g = lastGenerated
        if (g == null || g.samples.isEmpty()) {
            onStatus("没有可保存的音频，请先合成")
            return false
        }
        return try {
            // GeneratedAudio.save reports success as a boolean, so both a false return and an
            // exception must be handled.
            val ok = g.save(filename = file.absolutePath)
            if (ok) {
                Log.i(TAG, "WAV saved: ${file.absolutePath}")
                onStatus("已保存 WAV: ${file.absolutePath}")
            } else {
                onStatus("保存 WAV 失败（saveImpl 返回 false）")
            }
            ok
        } catch (e: Exception) {
            Log.e(TAG, "save wav failed: ${e.message}", e)
            onStatus("保存 WAV 异常：${e.message}")
            false
        }
    }

    /**
     * Returned only by synthesizeAndPlay; the same figures for synthesize travel inside
     * SynthesizedAudio.
     */
    data class SynthesisStats(
        val synthMs: Long,
        val durationSec: Double,
        val rtf: Double,
        val sampleRate: Int,
        val numSamples: Int,
    )

    /**
     * Diagnostics only. A fully silent clip logs maxAbs 0 and nearZero equal to numSamples; the
     * preview shows at most the first five samples.
     */
    private fun logPcmStats(stage: String, samples: FloatArray, sampleRate: Int) {
        val preview = samples.take(5).joinToString(", ") { "%.6f".format(it) }
        var maxAbs = 0f
        var nearZeroCount = 0
        for (f in samples) {
            val a = abs(f)
            if (a > maxAbs) maxAbs = a
            if (a < 1e-6f) nearZeroCount++
        }
        Log.i(
            TAG,
            "PCM_DIAG $stage: numSamples=${samples.size} sampleRate=$sampleRate " +
                "maxAbs=$maxAbs nearZero=$nearZeroCount preview=[$preview]",
        )
    }

    /**
     * Logs ringer mode and stream volumes to explain silent playback; it does not change any audio
     * state and is skipped when no context was given.
     */
    private fun logSystemAudioState(stage: String) {
        val ctx = appContext
        if (ctx == null) {
            Log.w(TAG, "PCM_DIAG $stage: appContext=null, skip volume/ringer check")
            return
        }
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val ringerName = when (am.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> "SILENT"
            AudioManager.RINGER_MODE_VIBRATE -> "VIBRATE"
            AudioManager.RINGER_MODE_NORMAL -> "NORMAL"
            else -> "UNKNOWN"
        }
        val mediaVol = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        val mediaMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val callVol = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        val callMax = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        val notifVol = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
        val notifMax = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)
        Log.i(
            TAG,
            "PCM_DIAG $stage: ringerMode=$ringerName " +
                "mediaVol=$mediaVol/$mediaMax voiceCallVol=$callVol/$callMax notificationVol=$notifVol/$notifMax",
        )
    }

    private fun playPcm(samples: FloatArray, sampleRate: Int) {
        // Freeing the previous track first keeps at most one track alive at a time.
        releaseAudioTrack()
        logPcmStats("playPcm_input", samples, sampleRate)
        logSystemAudioState("playPcm_before")

        val minBuf = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_FLOAT,
        )
        // A negative value here is an error code, such as an unsupported rate or format, so no
        // track is built.
        if (minBuf <= 0) throw IllegalStateException("AudioTrack.getMinBufferSize 失败: $minBuf")

        val attrs = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build()

        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .setSampleRate(sampleRate)
            .build()

        // Twice the minimum buffer size is requested.
        val bufSize = minBuf * 2
        Log.i(
            TAG,
            "PCM_DIAG AudioTrack config: minBuf=$minBuf bufferSize=$bufSize " +
                "usage=${attrs.usage} contentType=${attrs.contentType} " +
                "encoding=PCM_FLOAT sampleRate=$sampleRate",
        )

        val track = AudioTrack(
            attrs,
            format,
            bufSize,
            AudioTrack.MODE_STREAM,
            AudioManager.AUDIO_SESSION_ID_GENERATE,
        )
        // A track that failed to initialize is released before throwing; audioTrack is not yet
        // assigned, so nothing else refers to it.
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            track.release()
            throw IllegalStateException("AudioTrack 初始化失败 state=${track.state}")
        }
        audioTrack = track
        // play is called before writing, so in stream mode the blocking write drains the buffer
        // while audio plays.
        val playOk = track.play()
        Log.i(TAG, "PCM_DIAG AudioTrack.play() returned playOk=$playOk playState=${track.playState}")

        // Returns the number of floats written, or a negative error code.
        val written = track.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING)
        Log.i(
            TAG,
            "PCM_DIAG AudioTrack.write() returned written=$written " +
                "expectedSamples=${samples.size} playState=${track.playState} " +
                "playbackHead=${track.playbackHeadPosition}",
        )
        if (written < 0) {
            Log.e(TAG, "PCM_DIAG AudioTrack.write ERROR code=$written")
        } else if (written < samples.size) {
            Log.w(TAG, "PCM_DIAG AudioTrack.write partial: $written < ${samples.size}")
        }

        // write returns once the last buffer is queued, not played, and stop returns at once: the
        // next releaseAudioTrack would cut that tail off. So the playback head is awaited first,
        // for at most the clip's length. The track stays held until the next releaseAudioTrack.
        val tailDeadline = System.currentTimeMillis() + samples.size * 1000L / sampleRate
        // When write failed, written is negative, so the loop ends at once; with a partial write
        // it waits only for the written part.
        while (track.playbackHeadPosition < written && System.currentTimeMillis() < tailDeadline) {
            Thread.sleep(10)
        }
        track.stop()
        Log.i(TAG, "PCM_DIAG AudioTrack.stop() playState=${track.playState} finalHead=${track.playbackHeadPosition}")
    }

    /**
     * stop is called only on a playing track, and an IllegalStateException from it is ignored so
     * release still runs.
     */
    private fun releaseAudioTrack() {
        audioTrack?.let {
            try {
                if (it.playState == AudioTrack.PLAYSTATE_PLAYING) it.stop()
            } catch (_: IllegalStateException) {
            }
            it.release()
        }
        audioTrack = null
    }

    @Synchronized
    fun release() {
        // While a load is in progress nothing is freed, so the caller must call release again
        // after loading ends. Synchronized with the flag's set in loadModel, so a load can't
        // start between the check and the free.
        if (loading) {
            Log.w(TAG, "release skipped: TTS model load in progress")
            return
        }
        // lastGenerated is cleared too, so saveLastAsWav reports nothing to save until the next
        // synthesis.
        releaseAudioTrack()
        tts?.release()
        tts = null
        lastGenerated = null
    }

    /**
     * True after a successful load, and false after release or after a failed reload that has
     * already freed the old model.
     */
    val isModelLoaded: Boolean get() = tts != null

    companion object {
        private const val TAG = "SherpaTts"
    }
}
