/*
 * Sends text as JSON to the server's TTS endpoint and writes the returned audio bytes to a new WAV
 * file under cacheDir. isEnabled gates synthesize, and one OkHttpClient built at construction
 * handles every request. Each failure path returns null after logging a warning, so the caller can
 * fall back: disabled settings, blank text, a non-2xx status, a missing or short body, network
 * errors and any other exception. CloudTtsPlayback.playWav can play the resulting file and deletes
 * it afterwards.
 */
package app.brividor.companion.voice.cloud

import android.util.Log
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 调用 `/api/voice/tts`（服务端阿里云 Qwen-TTS），返回本地 WAV 文件。
 *
 * - 异常降级返回 null
 * - 超时由 [CloudTtsSettings.requestTimeoutSec] 独立配置
 * - 计时含网络往返
 */
class CloudTtsClient(
    private val settings: CloudTtsSettings,
    private val cacheDir: File,
) {
    /**
     * synthMs runs from just before the call until execute returns with headers, so it includes
     * the network round trip but not reading the body.
     */
    data class Result(
        val file: File,
        val synthMs: Long,
        val provider: String,
        val voice: String?,
    )

    /**
     * The client is built once, so later settings changes need a new CloudTtsClient. With the
     * default 45, callTimeout caps the whole exchange at 45 s, on top of the per-phase limits.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(settings.requestTimeoutSec, TimeUnit.SECONDS)
        .readTimeout(settings.requestTimeoutSec, TimeUnit.SECONDS)
        .writeTimeout(settings.requestTimeoutSec, TimeUnit.SECONDS)
        .callTimeout(settings.requestTimeoutSec, TimeUnit.SECONDS)
        .build()

    /**
     * A blank apiBaseUrl disables the client even when enabled is true.
     */
    fun isEnabled(): Boolean =
        settings.enabled && settings.apiBaseUrl.isNotBlank()

    /**
     * 远端合成；失败返回 null。
     */
    fun synthesize(
        text: String,
        emotion: String = "idle",
        voice: String? = null,
        emotionEnabled: Boolean = false,
    ): Result? {
        if (!isEnabled()) return null
        if (text.isBlank()) return null
        /**
         * Trailing slashes are dropped, so "base/" and "base" both give "base/api/voice/tts".
         */
        val endpoint = settings.apiBaseUrl.trimEnd('/') + "/api/voice/tts"
        val body = JSONObject()
            .put("text", text.trim())
            .put("emotion", emotion)
            .put("emotionEnabled", emotionEnabled)
        /**
         * The voice field is left out of the body entirely when voice is null or blank.
         */
        if (!voice.isNullOrBlank()) {
            body.put("voice", voice.trim())
        }
        val request = Request.Builder()
            .url(endpoint)
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .header("Accept", "audio/wav")
            .build()
        val start = System.currentTimeMillis()
        return try {
            // use closes the response on every path, including each early return@use null.
            client.newCall(request).execute().use { response ->
                val cloudMs = System.currentTimeMillis() - start
                if (!response.isSuccessful) {
                    // Only the first 300 characters of the error body are logged.
                    val errBody = response.body?.string()?.take(300).orEmpty()
                    Log.w(
                        TAG,
                        "降级原因: 阿里云 TTS HTTP ${response.code} body=$errBody",
                    )
                    return@use null
                }
                val bytes = response.body?.bytes()
                // A missing body and a body under 128 bytes are both treated as no audio.
                if (bytes == null || bytes.size < 128) {
                    Log.w(TAG, "降级原因: 阿里云 TTS 返回空音频")
                    return@use null
                }
                // Without the header, provider gets a fixed label, while voice stays null.
                val provider = response.header("x-brividor-tts-provider") ?: "aliyun-qwen-tts"
                val usedVoice = response.header("x-brividor-tts-voice")
                if (!cacheDir.exists()) cacheDir.mkdirs()
                // nanoTime in the name keeps files from successive calls distinct.
                val out = File(cacheDir, "aliyun-tts-${System.nanoTime()}.wav")
                out.writeBytes(bytes)
                Log.i(
                    TAG,
                    "TTS path=aliyun-cloud provider=$provider voice=$usedVoice bytes=${bytes.size} synthMs=$cloudMs",
                )
                Result(
                    file = out,
                    synthMs = cloudMs,
                    provider = provider,
                    voice = usedVoice,
                )
            }
        } catch (e: UnknownHostException) {
            // UnknownHostException and SocketTimeoutException are IOException subclasses, so their
            // catches must come first to log their own reasons.
            Log.w(TAG, "降级原因: 阿里云 TTS 网络不可用 - ${e.message}")
            null
        } catch (e: SocketTimeoutException) {
            Log.w(TAG, "降级原因: 阿里云 TTS 超时 - ${e.message}")
            null
        } catch (e: IOException) {
            Log.w(TAG, "降级原因: 阿里云 TTS IO 失败 - ${e.message}")
            null
        } catch (e: Exception) {
            // Only this catch passes the exception to Log.w, so unexpected failures keep their
            // stack trace.
            Log.w(TAG, "降级原因: 阿里云 TTS 异常 - ${e.message}", e)
            null
        }
    }

    companion object {
        private const val TAG = "CloudTtsClient"
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
