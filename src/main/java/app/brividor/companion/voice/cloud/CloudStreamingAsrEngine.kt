/*
 * Streams microphone audio to a cloud speech recognizer over a WebSocket and relays its text back
 * through callbacks. startRecording opens the socket, sends a start message and blocks until the
 * server answers "ready", fails or times out. Only then does it open AudioRecord and start a
 * daemon thread that pumps PCM chunks as binary frames. Server messages arrive on the WebSocket
 * listener's thread, where they become partial, final and status callbacks and release latches.
 * stopRecording halts capture, sends "stop", waits a bounded time for the last final or error,
 * then closes the socket.
 */
package app.brividor.companion.voice.cloud

import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * 云端 ASR：本机录 16 kHz PCM，经 WebSocket 发服务器识别。
 * partial 仅用于显示，final 作为完整句子回调。
 *
 * 流程：start → PCM 二进制帧 → stop → final。
 */
class CloudStreamingAsrEngine(
    private val settings: CloudAsrSettings,
    private val onPartialText: (String) -> Unit,
    private val onFinalSentence: (text: String, segmentIndex: Int) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    companion object {
        private const val TAG = "CloudAsr"
        /**
         * 16000 samples/s × 2 bytes × 0.1 s = 3200 bytes per chunk.
         */
        private const val PCM_CHUNK_BYTES = 3200 // 100 ms @ 16 kHz mono
        /**
         * Bounds how long startRecording blocks waiting for the server's ready message.
         */
        private const val READY_TIMEOUT_SEC = 15L
        /**
         * Bounds how long stopRecording blocks waiting for the last final or error.
         */
        private const val FINISH_TIMEOUT_SEC = 12L
    }

    /**
     * Checks configuration only, not connectivity.
     */
    fun isAvailable(): Boolean =
        settings.enabled && settings.apiBaseUrl.isNotBlank()

    /**
     * Written by start and stop on the caller's thread and read by the pump thread, hence
     * volatile.
     */
    @Volatile
    var isRecording = false
        private set

    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null
    private var webSocket: WebSocket? = null
    /**
     * A read timeout of 0 disables OkHttp's read timeout, so a long stream with no incoming
     * messages is not dropped.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(settings.connectTimeoutSec, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(settings.connectTimeoutSec, TimeUnit.SECONDS)
        .build()

    private val stopRequested = AtomicBoolean(false)
    /**
     * Set only once stop is under way, so a final arriving mid-session does not release
     * finishLatch early.
     */
    private val waitingFinish = AtomicBoolean(false)
    /**
     * Recreated for each session in startRecording, because a CountDownLatch cannot be reset once
     * counted down.
     */
    private var finishLatch = CountDownLatch(1)
    @Volatile
    private var sessionReady = false
    /**
     * Advanced once per non-empty final, giving onFinalSentence the indices 0, 1, 2 and so on.
     */
    private var segmentIndex = 0
    private var latestPartial = ""

    /**
     * Restarts numbering and clears the displayed partial without touching the socket or recorder.
     */
    fun resetSession() {
        segmentIndex = 0
        latestPartial = ""
        onPartialText("")
    }

    fun startRecording(hasRecordPermission: Boolean): Boolean {
        if (!isAvailable()) return false
        if (!hasRecordPermission) {
            onStatus("需要麦克风权限才能录音")
            return false
        }
        // A second start while recording reports success without opening another socket.
        if (isRecording) return true

        stopRequested.set(false)
        waitingFinish.set(false)
        finishLatch = CountDownLatch(1)
        sessionReady = false
        segmentIndex = 0
        latestPartial = ""

        // Counted down on ready, on an error message or on transport failure, so the wait below
        // returns early in any of these cases.
        val readyLatch = CountDownLatch(1)
        var establishError: String? = null

        val ws = client.newWebSocket(
            Request.Builder().url(settings.wsUrl()).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    Log.i(TAG, "WS open, sending start")
                    // The server is expected to reply with "ready" before audio is sent.
                    webSocket.send(JSONObject().put("type", "start").toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    handleServerMessage(text, readyLatch)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    establishError = t.message ?: "WebSocket 连接失败"
                    Log.w(TAG, "WS failure: $establishError", t)
                    readyLatch.countDown()
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    Log.i(TAG, "WS closed code=$code reason=$reason")
                    // Clearing this makes the pump skip sending further frames.
                    sessionReady = false
                }
            },
        )
        webSocket = ws

        // Aborts on timeout, on an error message (latch released but sessionReady still false) or
        // on a transport failure.
        if (!readyLatch.await(READY_TIMEOUT_SEC, TimeUnit.SECONDS) || !sessionReady || establishError != null) {
            Log.w(TAG, "cloud ASR session not ready: error=$establishError ready=$sessionReady")
            closeSocket()
            return false
        }

        // A non-positive value is an error code; the recorder buffer is set to twice this minimum.
        val minBuffer = AudioRecord.getMinBufferSize(
            16000,
            android.media.AudioFormat.CHANNEL_IN_MONO,
            android.media.AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBuffer <= 0) {
            onStatus("AudioRecord.getMinBufferSize 失败: $minBuffer")
            closeSocket()
            return false
        }

        audioRecord = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                16000,
                android.media.AudioFormat.CHANNEL_IN_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT,
                minBuffer * 2,
            )
        } catch (e: SecurityException) {
            onStatus("麦克风权限被拒绝")
            closeSocket()
            return false
        }

        // The constructor can return without throwing and still leave the recorder uninitialized,
        // so the state is checked here.
        if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
            onStatus("AudioRecord 初始化失败")
            audioRecord?.release()
            audioRecord = null
            closeSocket()
            return false
        }

        // Set before the thread starts so the pump loop's first check passes.
        isRecording = true
        audioRecord?.startRecording()

        recordingThread = thread(isDaemon = true, name = "cloud-asr-pcm") {
            pumpPcm(ws)
        }

        Log.i(TAG, "cloud ASR recording started url=${settings.wsUrl()}")
        onStatus("云端识别中…")
        return true
    }

    /**
     * Text that fails to parse, or carries an unknown type, is only logged.
     */
    private fun handleServerMessage(text: String, readyLatch: CountDownLatch) {
        try {
            val msg = JSONObject(text)
            when (msg.optString("type")) {
                "ready" -> {
                    sessionReady = true
                    readyLatch.countDown()
                }
                "partial" -> {
                    val t = msg.optString("text", "").trim()
                    if (t.isNotEmpty()) {
                        latestPartial = t
                        onPartialText(t)
                    }
                }
                "final" -> {
                    val t = msg.optString("text", "").trim()
                    if (t.isNotEmpty()) {
                        onPartialText(t)
                        // Post-increment, so the first final is reported with index 0.
                        onFinalSentence(t, segmentIndex++)
                        latestPartial = ""
                    }
                    // Releases stop's wait only once stop has begun; a final with empty text still
                    // counts.
                    if (waitingFinish.get()) finishLatch.countDown()
                }
                "error" -> {
                    val m = msg.optString("message", "ASR 错误")
                    Log.w(TAG, "server error: $m")
                    onStatus(m)
                    // Also releases a pending start wait, so startRecording fails at once instead
                    // of timing out.
                    readyLatch.countDown()
                    if (waitingFinish.get()) finishLatch.countDown()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "bad server message: ${text.take(200)}", e)
        }
    }

    /**
     * Loops until stop is requested, the recorder is gone, a send fails or an exception is thrown.
     */
    private fun pumpPcm(ws: WebSocket) {
        val buffer = ByteArray(PCM_CHUNK_BYTES)
        try {
            while (isRecording && !stopRequested.get()) {
                val ar = audioRecord ?: break
                val read = ar.read(buffer, 0, buffer.size)
                // Skips empty reads, negative error codes and audio captured while the session is
                // not ready.
                if (read <= 0 || !sessionReady) continue
                // Copies so that only the bytes actually read are sent; OkHttp's send returns
                // false once the socket is closing or its queue is full.
                if (!ws.send(ByteString.of(*buffer.copyOfRange(0, read)))) {
                    Log.w(TAG, "WS send failed, stopping pump")
                    break
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "pumpPcm error: ${e.message}", e)
        }
    }

    fun stopRecording() {
        if (!isRecording && webSocket == null) return
        // Clearing these first lets the pump loop exit at its next check; stop() on a recorder
        // that never started throws IllegalStateException, which is ignored.
        isRecording = false
        stopRequested.set(true)

        try {
            audioRecord?.stop()
        } catch (_: IllegalStateException) {
        }
        audioRecord?.release()
        audioRecord = null
        // The thread is not joined.
        recordingThread = null

        // 通知服务端结束，并等待最后的 final 或 error
        waitingFinish.set(true)
        try {
            webSocket?.send(JSONObject().put("type", "stop").toString())
        } catch (_: Exception) {
        }

        try {
            // Returns after a final, an error or the timeout; the socket is closed in every case.
            finishLatch.await(FINISH_TIMEOUT_SEC, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
        }
        closeSocket()
        Log.i(TAG, "cloud ASR recording stopped")
        onStatus("云端录音已停止")
    }

    /**
     * 1000 is the WebSocket normal-closure code.
     */
    private fun closeSocket() {
        try {
            webSocket?.close(1000, "client-close")
        } catch (_: Exception) {
        }
        webSocket = null
        sessionReady = false
    }

    /**
     * Performs the same teardown as stopRecording, including the bounded wait for a final.
     */
    fun release() {
        stopRecording()
    }
}
