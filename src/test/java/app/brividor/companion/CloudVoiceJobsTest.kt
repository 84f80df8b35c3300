/*
 * Runs the shared VoiceJobs tests with the cloud voice endpoint set, and adds one check that
 * speakText forwards its options to the CloudStandInServer's TTS endpoint.
 */
package app.brividor.companion

import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** speakText, conversation and dictation through the cloud ASR and TTS stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CloudVoiceJobsTest : VoiceJobs(cloudVoice = true) {
    @Test
    fun speakTextSendsTheTextAndItsOptionsToCloudTts() {
        assertTrue(app.call("loadModels").resolved)
        val options = JSObject().put("text", " 我们去散步吧！ ").put("voice", "cherry").put("emotion", "happy")
            .put("emotionEnabled", true)
        assertTrue(app.call("speakText", options).resolved)

        val request = server.ttsRequests.last()
        // The spaces around the text are trimmed before the request is sent, and afterwards the
        // last TTS path reads edge_cloud.
        assertEquals("我们去散步吧！", request.getString("text"))
        assertEquals("cherry", request.getString("voice"))
        assertEquals("happy", request.getString("emotion"))
        assertEquals(true, request.getBoolean("emotionEnabled"))
        assertEquals("edge_cloud", app.call("isAvailable").data!!.getString("lastTtsPath"))
    }
}
