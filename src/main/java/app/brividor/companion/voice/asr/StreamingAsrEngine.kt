/*
 * Streams microphone audio into an on-device recognizer and reports growing partial text and each
 * finished sentence through the three callbacks. loadModel must succeed before startRecording,
 * which opens a 16-bit mono AudioRecord and starts a daemon thread that runs processSamples. That
 * thread reads chunks, decodes them, and at each endpoint adds the numbered sentence to
 * committedText. stopRecording and release end a session by clearing isRecording and dropping the
 * recorder, and the loop checks both on every pass. segmentIndex and committedText are written
 * both by the caller's thread (on start or reset) and by the recognition thread.
 */
package app.brividor.companion.voice.asr

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import java.io.File
import kotlin.concurrent.thread

/**
 * 流式 ASR：OnlineRecognizer + AudioRecord
 */
class StreamingAsrEngine(
    private val onPartialText: (String) -> Unit,
    private val onFinalSentence: (text: String, segmentIndex: Int) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    /**
     * Null until loadModel succeeds and again after release; startRecording refuses to start while
     * it is null.
     */
    private var recognizer: OnlineRecognizer? = null
    private var audioRecord: AudioRecord? = null
    /**
     * Volatile so the recognition thread sees the write from stopRecording and leaves its loop on
     * the next pass.
     */
    @Volatile private var isRecording = false
    @Volatile private var recordingThread: Thread? = null

    private var segmentIndex = 0
    private var committedText = ""

    fun loadModel(modelDir: File): Boolean {
        // A non-null result is an error message; it is reported and no recognizer is built.
        AsrModelConfig.validateModelDir(modelDir)?.let { err ->
            Log.e(TAG, "validate failed: $err")
            onStatus(err)
            return false
        }

        val startMs = System.currentTimeMillis()
        return try {
            val cfg = AsrModelConfig.buildRecognizerConfig(modelDir)
            Log.i(TAG, "Loading ASR model from ${modelDir.absolutePath}")
            recognizer = OnlineRecognizer(config = cfg)
            val elapsed = System.currentTimeMillis() - startMs
            val msg = "ASR 模型加载成功 (${elapsed}ms)\n${modelDir.absolutePath}"
            Log.i(TAG, msg)
            onStatus(msg)
            true
        } catch (e: UnsatisfiedLinkError) {
            val err = "JNI 库加载失败（sherpa-onnx-jni）：${e.message}"
            Log.e(TAG, err, e)
            onStatus(err)
            false
        } catch (e: Exception) {
            val err = "ASR 模型加载失败：${e.message}"
            Log.e(TAG, err, e)
            onStatus(err)
            false
        }
    }

    fun startRecording(hasRecordPermission: Boolean): Boolean {
        if (!hasRecordPermission) {
            onStatus("需要麦克风权限才能录音")
            return false
        }
        if (recognizer == null) {
            onStatus("请先加载模型")
            return false
        }
        // A second start while recording counts as success and leaves the running session
        // untouched.
        if (isRecording) return true

        val minBuf = AudioRecord.getMinBufferSize(
            AsrModelConfig.SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code for unsupported parameters, so any
        // non-positive value stops the start.
        if (minBuf <= 0) {
            onStatus("AudioRecord.getMinBufferSize 失败: $minBuf")
            return false
        }

        try {
            // The buffer is twice the reported minimum; for example, a minimum of 1280 bytes
            // becomes 2560.
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                AsrModelConfig.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBuf * 2,
            )
        } catch (e: SecurityException) {
            onStatus("麦克风权限被拒绝")
            return false
        }

        // Construction can return a recorder that is not usable, so the state is checked and the
        // handle is released on failure.
        if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
            onStatus("AudioRecord 初始化失败 state=${audioRecord?.state}")
            audioRecord?.release()
            audioRecord = null
            return false
        }

        // The thread of an earlier session ends first, so it can't read this recorder too.
        joinRecordingThread()
        segmentIndex = 0
        committedText = ""
        // Clearing the display here stops text from an earlier session from showing while the new
        // one starts.
        onPartialText("")
        // Set before the recorder and the thread start, so the loop's first check passes.
        isRecording = true
        audioRecord?.startRecording()

        recordingThread = thread(name = "voice-chat-asr", isDaemon = true) {
            processSamples()
        }
        Log.i(TAG, "Recording started")
        onStatus("录音中…（流式识别）")
        return true
    }

    fun stopRecording() {
        if (!isRecording) return
        // Cleared first so the loop exits instead of reading from a recorder that is about to be
        // released.
        isRecording = false
        try {
            audioRecord?.stop()
        } catch (e: IllegalStateException) {
            Log.w(TAG, "audioRecord.stop: ${e.message}")
        }
        audioRecord?.release()
        audioRecord = null
        // The thread is not joined here, since a final result calls this on it; it ends at its
        // next isRecording or audioRecord check, and startRecording and release join it.
        Log.i(TAG, "Recording stopped")
        onStatus("录音已停止")
    }

    /**
     * Restarts numbering and clears the committed transcript without touching the recorder or the
     * recognizer.
     */
    fun resetSession() {
        segmentIndex = 0
        committedText = ""
        onPartialText("")
    }

    private fun processSamples() {
        // The stream belongs to this thread's session only and is released in the finally block.
        val rec = recognizer ?: return
        val stream = rec.createStream()
        // Read in chunks of INTERVAL_SEC at 16 kHz
        val buf = ShortArray((AsrModelConfig.SAMPLE_RATE * INTERVAL_SEC).toInt())

        try {
            while (isRecording) {
                // stopRecording sets audioRecord to null, so a stop that lands between checks ends
                // the loop here.
                val record = audioRecord ?: return
                val n = record.read(buf, 0, buf.size)
                // A zero or negative count, which is an error code, is skipped, and reading is
                // retried while recording lasts.
                if (n <= 0) continue

                // Signed 16-bit PCM is scaled into [-1, 1); for example, -32768 becomes -1.0 and
                // 16384 becomes 0.5.
                val samples = FloatArray(n) { buf[it] / 32768.0f }
                stream.acceptWaveform(samples, sampleRate = AsrModelConfig.SAMPLE_RATE)

                // Every frame the stream has ready is decoded before the result is read.
                while (rec.isReady(stream)) {
                    rec.decode(stream)
                }

                val isEndpoint = rec.isEndpoint(stream)
                val partial = rec.getResult(stream).text
                // The display is the committed lines plus the current partial as a numbered line;
                // committed "0: hello" with partial "world" at index 1 gives "0: hello\n1: world".
                var displayText = committedText
                if (partial.isNotBlank()) {
                    displayText = if (committedText.isBlank()) {
                        "$segmentIndex: $partial"
                    } else {
                        "$committedText\n$segmentIndex: $partial"
                    }
                }

                // At an endpoint the stream is reset for the next sentence; a blank partial
                // commits nothing and keeps the index.
                if (isEndpoint) {
                    rec.reset(stream)
                    if (partial.isNotBlank()) {
                        val finalLine = "$segmentIndex: $partial"
                        committedText = if (committedText.isBlank()) finalLine else "$committedText\n$finalLine"
                        // The callback gets the trimmed text without the number prefix, while
                        // committedText keeps the untrimmed numbered line.
                        onFinalSentence(partial.trim(), segmentIndex)
                        segmentIndex++
                    }
                }

                // At an endpoint this text equals the new committedText, so the finished line is
                // shown exactly once.
                onPartialText(displayText)
            }
        } catch (e: Exception) {
            Log.e(TAG, "processSamples error: ${e.message}", e)
            onStatus("识别线程异常: ${e.message}")
            // Without a thread the session is over, so a later start begins a new one.
            stopRecording()
        } finally {
            stream.release()
        }
    }

    fun release() {
        // Recording stops and its thread ends first, so the recognizer is not released while the
        // loop still uses it.
        stopRecording()
        joinRecordingThread()
        recognizer?.release()
        recognizer = null
    }

    /** Waits for the recognition thread to end, unless called on it. */
    private fun joinRecordingThread() {
        recordingThread?.takeIf { it !== Thread.currentThread() }?.join()
        recordingThread = null
    }

    fun isModelLoaded(): Boolean = recognizer != null

    fun isRecording(): Boolean = isRecording

    companion object {
        private const val TAG = "VoiceChatAsr"
        private const val INTERVAL_SEC = 0.1
    }
}
