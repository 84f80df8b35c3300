// Stand-in for the app's cloud services, compiled into the tests and the example only: one local
// server on 127.0.0.1 (any free port) with the LLM chat completions (SSE when stream=true), the TTS
// endpoint (espeak-ng WAV) and the ASR WebSocket (pocketsphinx finals), doing the work for real.
package standin

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class CloudStandInServer(val apiKey: String = "stand-in-key") : AutoCloseable {
    private val server = MockWebServer()

    /** Bodies the TTS endpoint received, in order. */
    val ttsRequests = CopyOnWriteArrayList<JSONObject>()

    /** Base URL for CLOUD_LLM_BASE_URL. */
    val llmBaseUrl: String get() = server.url("/v1").toString()

    /** Base URL for BRIVIDOR_API_BASE_URL. */
    val apiBaseUrl: String get() = server.url("/").toString().trimEnd('/')

    fun start(): CloudStandInServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                return when {
                    path.endsWith("/chat/completions") -> chat(request)
                    path.endsWith("/api/voice/tts") -> tts(request)
                    path.endsWith("/ws/voice/asr") -> MockResponse().withWebSocketUpgrade(AsrSession())
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() = server.shutdown()

    /** The assistant's reply, made from what the user said. */
    fun replyTo(userText: String): String {
        val words = userText.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return "我听到了：${userText.trim()}。一共${words.size}个词，好的！"
    }

    /**
     * Only the last user message is read, and the model name and every other request field are
     * ignored. The reply is replyTo's fixed template, not generated text.
     */
    private fun chat(request: RecordedRequest): MockResponse {
        if (request.getHeader("Authorization") != "Bearer $apiKey") {
            return MockResponse().setResponseCode(401).setBody("""{"error":{"message":"invalid api key"}}""")
        }
        val body = JSONObject(request.body.readUtf8())
        val messages = body.getJSONArray("messages")
        val user = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }
            .first { it.optString("role") == "user" }.optString("content")
        val reply = replyTo(user)
        if (!body.optBoolean("stream")) {
            val message = JSONObject().put("role", "assistant").put("content", reply)
            val choice = JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop")
            return MockResponse().setHeader("Content-Type", "application/json")
                .setBody(JSONObject().put("choices", JSONArray().put(choice)).toString())
        }
        // Each chunk carries only index and a three-character content delta, and no chunk sets
        // finish_reason, whereas a live chat completions stream ends with one that does.
        // MockWebServer also writes the whole body at once, so the events are not spread out over
        // time.
        val sse = StringBuilder()
        reply.chunked(3).forEach { piece ->
            val delta = JSONObject().put("content", piece)
            val choice = JSONObject().put("index", 0).put("delta", delta)
            sse.append("data: ").append(JSONObject().put("choices", JSONArray().put(choice))).append("\n\n")
        }
        sse.append("data: [DONE]\n\n")
        return MockResponse().setHeader("Content-Type", "text/event-stream").setBody(sse.toString())
    }

    private fun tts(request: RecordedRequest): MockResponse {
        val body = JSONObject(request.body.readUtf8())
        ttsRequests.add(body)
        val text = body.optString("text")
        if (text.isBlank()) return MockResponse().setResponseCode(400).setBody("""{"error":"text is empty"}""")
        // The requested voice does not affect synthesis, which always uses espeak-ng's cmn voice;
        // the requested voice is only echoed back in the x-brividor-tts-voice header.
        val pcm = DebianSpeech.synthesize(text, "cmn")
        return MockResponse()
            .setHeader("Content-Type", "audio/wav")
            .setHeader("x-brividor-tts-provider", "espeak-ng")
            .setHeader("x-brividor-tts-voice", body.optString("voice").ifBlank { "cmn" })
            .setBody(Buffer().write(DebianSpeech.wavBytes(pcm.samples, pcm.sampleRate)))
    }

    /** One ASR WebSocket session: 16 kHz mono PCM16LE in, a final for each utterance out. */
    private class AsrSession : WebSocketListener() {
        private val utterance = ByteArrayOutputStream()
        private var pending = ByteArray(0)
        private var hasSpeech = false
        private var silentFrames = 0

        override fun onMessage(webSocket: WebSocket, text: String) {
            when (JSONObject(text).optString("type")) {
                "start" -> webSocket.send(JSONObject().put("type", "ready").toString())
                "stop" -> sendFinal(webSocket)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            pending += bytes.toByteArray()
            val frameBytes = DebianSpeech.FRAME_SAMPLES * 2
            while (pending.size >= frameBytes) {
                val frame = pending.copyOf(frameBytes)
                pending = pending.copyOfRange(frameBytes, pending.size)
                utterance.write(frame)
                if (DebianSpeech.isSpeech(toShorts(frame), 0, DebianSpeech.FRAME_SAMPLES)) {
                    hasSpeech = true
                    silentFrames = 0
                } else if (++silentFrames >= END_SILENCE_FRAMES) {
                    // The end of an utterance: silence after speech. Silence alone is dropped.
                    if (hasSpeech) sendFinal(webSocket) else utterance.reset()
                    silentFrames = 0
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}

        private fun sendFinal(webSocket: WebSocket) {
            val text = if (hasSpeech) DebianSpeech.recognize(toShorts(utterance.toByteArray())) else ""
            utterance.reset()
            hasSpeech = false
            webSocket.send(JSONObject().put("type", "final").put("text", text).toString())
        }

        private fun toShorts(bytes: ByteArray) =
            ShortArray(bytes.size / 2) { ((bytes[2 * it].toInt() and 0xff) or (bytes[2 * it + 1].toInt() shl 8)).toShort() }

        companion object {
            /** 0.8 s. */
            const val END_SILENCE_FRAMES = 80
        }
    }
}
