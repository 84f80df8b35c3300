/*
 * Exercises CloudLlmInference against a MockWebServer with key k1 and model m1. loadModel must
 * succeed before generate can be called, and generate streams server-sent events to its callback.
 */
package app.brividor.companion.voice.cloud

import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudLlmInferenceTest {
    private val server = MockWebServer().apply { start() }
    private val llm = CloudLlmInference(CloudLlmSettings(server.url("/v1/").toString(), "k1", "m1"))

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds one SSE data frame shaped like a chat completion chunk, adding finish_reason only
     * when one is given; content is inserted without escaping.
     */
    private fun chunk(content: String, finish: String? = null) =
        """data: {"choices":[{"delta":{"content":"$content"}${finish?.let { ""","finish_reason":"$it"""" } ?: ""}}]}""" + "\n\n"

    private fun sse(body: String) = MockResponse().setHeader("Content-Type", "text/event-stream").setBody(body)

    private fun tokens(): List<String> = mutableListOf<String>().also { out -> llm.generate("你好") { out.add(it) } }

    private fun generateError(): String = try {
        llm.generate("你好") {}
        fail("no error")
        ""
    } catch (e: CloudLlmException) {
        e.userMessage
    }

    @Test
    fun streamsDeltasInOrderUntilDoneOrStop() {
        server.enqueue(MockResponse().setBody("{}"))
        // loadModel sends one request to chat/completions with a bearer key, and a 200 reply with
        // an empty JSON object is enough.
        assertTrue(llm.loadModel(""))
        val ping = server.takeRequest()
        assertEquals("/v1/chat/completions", ping.path)
        assertEquals("Bearer k1", ping.getHeader("Authorization"))

        server.enqueue(sse(chunk("你") + "event: x\n\ndata: not json\n\n" + chunk("好") + "data: [DONE]\n\n" + chunk("后")))
        // Frames with another event name or unparsable data are skipped, and nothing after [DONE]
        // reaches the callback.
        assertEquals(listOf("你", "好"), tokens())
        val body = server.takeRequest().body.readUtf8()
        assertTrue(body, body.contains("\"stream\":true") && body.contains("\"model\":\"m1\"") && body.contains("你好"))

        server.enqueue(sse(chunk("一", finish = "length") + chunk("二", finish = "stop") + chunk("三")))
        // A length finish does not end the stream, while stop ends it after delivering that
        // chunk's content.
        assertEquals(listOf("一", "二"), tokens())
        assertEquals(1, llm.lastTokenCount())
    }

    @Test
    fun aReplyThatStreamsLongerThanTheTimeoutArrivesWhole() {
        val slow = CloudLlmInference(CloudLlmSettings(server.url("/v1/").toString(), "k1", "m1", requestTimeoutSec = 2))
        server.enqueue(MockResponse().setBody("{}"))
        assertTrue(slow.loadModel(""))
        // The throttle (request and reply) makes it about 4 s in all, but never 2 s without bytes.
        val words = "一二三四五六七八".map { it.toString() }
        // throttleBody sends 64 bytes every 500 ms, so the body takes longer than the 2 s timeout
        // in total but never goes quiet that long; since the reply still arrives whole, the limit
        // is not applied to the whole call.
        server.enqueue(sse(words.joinToString("") { chunk(it) } + "data: [DONE]\n\n").throttleBody(64, 500, TimeUnit.MILLISECONDS))
        assertEquals(words, mutableListOf<String>().also { out -> slow.generate("你好") { out.add(it) } })
    }

    @Test
    fun httpErrorsMapToTheirMessagesAndGenerateNeedsALoad() {
        // Before any successful load, generate throws with the not-ready message, while a 401 on
        // load returns false instead of throwing.
        assertEquals("云端模型未就绪，请重新加载", generateError())
        server.enqueue(MockResponse().setResponseCode(401))
        assertFalse(llm.loadModel(""))

        server.enqueue(MockResponse().setBody("{}"))
        assertTrue(llm.loadModel(""))
        server.enqueue(MockResponse().setResponseCode(401))
        // The status codes map as follows: 401 to the auth message, 429 to the busy message, 503
        // to a service message carrying the code, and 404 to a network message carrying the code.
        assertEquals("API 认证失败，请检查密钥配置", generateError())
        server.enqueue(MockResponse().setResponseCode(429))
        assertEquals("服务繁忙，请稍后重试", generateError())
        server.enqueue(MockResponse().setResponseCode(503))
        assertEquals("云端服务异常(503)，请稍后重试", generateError())
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals("网络异常(404)，请检查连接后重试", generateError())
    }
}
