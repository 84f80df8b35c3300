/*
 * Sends one user message as JSON to a chat completions endpoint and streams the reply back through
 * a callback. loadModel must succeed first: it posts a non-streaming ping, and only a successful
 * status sets the ready flag that generate checks. During generate, the in-flight Call is kept in
 * currentCall so shutdown can cancel it. Each non-empty content delta parsed from the SSE lines is
 * counted and handed to onToken. Once generate ends, that character count becomes the estimate
 * returned by lastTokenCount.
 */
package app.brividor.companion.voice.cloud

import android.util.Log
import app.brividor.companion.voice.llm.VoiceLlmInference
import java.io.BufferedReader
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 云端大模型对话（OpenAI Chat Completions 兼容，支持流式 SSE）。
 *
 * - [loadModel] 只做连通性预检，不下载权重
 * - [generate] 流式回调 delta，异常抛 [CloudLlmException]
 */
class CloudLlmInference(
    private val settings: CloudLlmSettings,
) : VoiceLlmInference {

    /**
     * Set only by a successful loadModel; cleared by a failed load and by shutdown.
     */
    private val ready = AtomicBoolean(false)
    private val generating = AtomicBoolean(false)
    private val currentCall = AtomicReference<Call?>(null)
    /**
     * Updated only in generate's finally block, so it holds the result of the last finished
     * generate.
     */
    private var estimatedTokenCount: Int = 0
    private var streamedCharCount: Int = 0

    /**
     * callTimeout 0 leaves the whole call unbounded, reading the stream included, so a reply
     * longer than requestTimeoutSec is not cut off while tokens keep arriving. The read timeout
     * still ends a stream that stalls.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(settings.requestTimeoutSec, TimeUnit.SECONDS)
        .readTimeout(settings.requestTimeoutSec, TimeUnit.SECONDS)
        .writeTimeout(settings.requestTimeoutSec, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * Reports failure as false instead of throwing; for a CloudLlmException it logs userMessage
     * rather than the raw message.
     */
    override fun loadModel(modelPath: String): Boolean {
        return try {
            verifyConnectivity()
            ready.set(true)
            Log.i(TAG, "cloud LLM ready")
            true
        } catch (e: CloudLlmException) {
            Log.e(TAG, "cloud LLM prepare failed: ${e.userMessage}", e)
            ready.set(false)
            false
        } catch (e: Exception) {
            Log.e(TAG, "cloud LLM prepare failed: ${e.message}", e)
            ready.set(false)
            false
        }
    }

    private fun verifyConnectivity() {
        // Non-streaming, so the reply comes back as a single body; only the HTTP status is checked
        // and the body is never parsed.
        val body = buildRequestJson("ping", stream = false).toString()
        val request = buildHttpRequest(body)
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // The error body is capped at 200 characters and is used only for the log line in
                // mapHttpError.
                val errBody = response.body?.string()?.take(200).orEmpty()
                throw CloudLlmException(mapHttpError(response.code, errBody))
            }
        }
    }

    override fun generate(prompt: String, onToken: (String) -> Unit) {
        if (!ready.get()) {
            throw CloudLlmException("云端模型未就绪，请重新加载")
        }
        // A second concurrent call returns at once, without calling onToken and without throwing.
        if (!generating.compareAndSet(false, true)) {
            Log.w(TAG, "generate: already running")
            return
        }
        estimatedTokenCount = 0
        streamedCharCount = 0
        var call: Call? = null
        try {
            val body = buildRequestJson(prompt, stream = true).toString()
            val request = buildHttpRequest(body)
            call = client.newCall(request)
            // Stored so that shutdown can cancel it from another thread. The cancelled execute or
            // read then throws an IOException, which becomes the network error below.
            currentCall.set(call)
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    val errBody = response.body?.string()?.take(200).orEmpty()
                    throw CloudLlmException(mapHttpError(response.code, errBody))
                }
                val stream = response.body ?: throw CloudLlmException("网络异常，请检查连接后重试")
                parseSseStream(stream.charStream().buffered(), onToken)
            }
        } catch (e: CloudLlmException) {
            // Rethrown before the generic catches so its message is not wrapped again.
            // SocketTimeoutException is an IOException, so its catch must stay ahead of the
            // IOException catch.
            throw e
        } catch (e: SocketTimeoutException) {
            throw CloudLlmException("请求超时，请检查网络后重试", e)
        } catch (e: IOException) {
            throw CloudLlmException("网络异常，请检查连接后重试", e)
        } catch (e: Exception) {
            throw CloudLlmException("云端对话失败：${e.message ?: "未知错误"}", e)
        } finally {
            // compareAndSet with the local call clears only this generate's own call; call stays
            // null if newCall was never reached.
            currentCall.compareAndSet(call, null)
            generating.set(false)
            // Counts characters delivered before a failure too: 7 streamed characters give (7+1)/2
            // = 4.
            estimatedTokenCount = estimateTokens(streamedCharCount)
        }
    }

    private fun parseSseStream(reader: BufferedReader, onToken: (String) -> Unit) {
        var line: String?
        while (reader.readLine().also { line = it } != null) {
            val trimmed = line!!.trim()
            // Lines without a data: field, such as event names or lines starting with a colon, are
            // skipped.
            if (trimmed.isEmpty() || !trimmed.startsWith("data:")) continue
            val payload = trimmed.removePrefix("data:").trim()
            if (payload == "[DONE]") break
            if (payload.isEmpty()) continue
            val json = try {
                JSONObject(payload)
            } catch (e: Exception) {
                // A malformed payload is skipped so one bad event does not end the reply.
                continue
            }
            val choices = json.optJSONArray("choices") ?: continue
            if (choices.length() == 0) continue
            val choice = choices.getJSONObject(0)
            val delta = choice.optJSONObject("delta")
            if (delta != null && delta.has("content") && !delta.isNull("content")) {
                val chunk = delta.getString("content")
                if (chunk.isNotEmpty()) {
                    streamedCharCount += chunk.length
                    onToken(chunk)
                }
            }
            // Checked after the delta, so content arriving in the same event as "stop" is still
            // delivered.
            val finish = choice.optString("finish_reason", "")
            if (finish == "stop") break
        }
    }

    private fun buildRequestJson(userText: String, stream: Boolean): JSONObject {
        val messages = JSONArray().put(
            JSONObject()
                .put("role", "user")
                .put("content", userText),
        )
        return JSONObject()
            .put("model", settings.modelName)
            .put("messages", messages)
            .put("stream", stream)
    }

    private fun buildHttpRequest(jsonBody: String): Request {
        // trimEnd avoids a double slash: a base ending in "/v1/" yields ".../v1/chat/completions".
        val url = settings.baseUrl.trimEnd('/') + CHAT_COMPLETIONS_PATH
        return Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer ${settings.apiKey}")
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "text/event-stream")
            .post(jsonBody.toRequestBody(JSON_MEDIA))
            .build()
    }

    private fun mapHttpError(code: Int, body: String): String {
        Log.e(TAG, "HTTP $code body=$body")
        return when (code) {
            // Any status not listed, including other 4xx codes, falls to the generic network
            // message.
            401, 403 -> "API 认证失败，请检查密钥配置"
            429 -> "服务繁忙，请稍后重试"
            in 500..599 -> "云端服务异常($code)，请稍后重试"
            else -> "网络异常($code)，请检查连接后重试"
        }
    }

    private fun estimateTokens(chars: Int): Int {
        if (chars <= 0) return 0
        // Rounds half the count up: 1 char gives 1, 4 give 2, 5 give 3.
        return (chars + 1) / 2
    }

    override fun isLoaded(): Boolean = ready.get()

    override fun shutdown() {
        // Cancelling makes the generating thread's execute or readLine fail. generating is also
        // cleared here, so a new generate can start before the old one's finally runs.
        currentCall.get()?.cancel()
        currentCall.set(null)
        ready.set(false)
        generating.set(false)
        estimatedTokenCount = 0
        streamedCharCount = 0
    }

    /**
     * Returns 0 after shutdown or before any generate has finished.
     */
    override fun lastTokenCount(): Int = estimatedTokenCount

    companion object {
        private const val TAG = "CloudLlmInference"
        private const val CHAT_COMPLETIONS_PATH = "/chat/completions"
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
