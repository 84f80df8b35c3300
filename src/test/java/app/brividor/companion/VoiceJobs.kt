/*
 * Both subclasses run these tests on the same recorded phrase, fed through the harness microphone.
 * They differ only in whether the cloud voice endpoint is set, and that choice also fixes the
 * expected asrPath.
 */
package app.brividor.companion

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.CloudStandInServer

/**
 * The conversation and dictation jobs, run on real speech through the cloud ASR stand-in
 * ([cloudVoice]) or the local Sherpa one.
 */
abstract class VoiceJobs(private val cloudVoice: Boolean) {
    companion object {
        /** BuildConfig reads the endpoints once a JVM, so one server serves the whole class. */
        val server by lazy { CloudStandInServer().start() }
        const val SPOKEN = "go forward ten meters"
    }

    /**
     * The app is built on first use with the microphone permission granted; tearDown touches it,
     * so every test gets one.
     */
    protected val app by lazy { AppHarness().endpoints(server, cloudVoice).start(grantMic = true) }
    private val asrPath = if (cloudVoice) "cloud" else "sherpa_local"

    @After
    fun tearDown() = app.destroy()

    /**
     * Matching by suffix means a live result with anything before the phrase still counts.
     */
    private fun recognised() = app.eventsNamed("liveAsr").any { it.getString("text").endsWith(SPOKEN) }

    @Test
    fun aConversationRoundHearsThinksSpeaksAndListensAgain() {
        app.microphone(AppHarness.testData("goforward.raw"))
        assertTrue(app.call("loadModels").resolved)
        assertTrue(app.call("startConversation").resolved)
        // While a conversation is running, startDictation is rejected.
        assertEquals("无法开始录音", app.call("startDictation").message)
        val states = { app.eventsNamed("state").map { it.getString("state") } }
        // A round ends when, after speaking, the microphone is armed again.
        assertTrue(app.pumpUntil(90.0) { states().dropWhile { it != "speaking" }.contains("listening") })

        val utterance = app.eventsNamed("userUtterance").single()
        assertEquals(SPOKEN, utterance.getString("text"))
        // The first round holds exactly one utterance, and the streamed reply tokens must join
        // into the server's own reply for that phrase.
        assertEquals(1, utterance.getInt("round"))
        val reply = app.eventsNamed("assistantToken").joinToString("") { it.getString("token") }
        assertEquals(server.replyTo(SPOKEN), reply)
        assertEquals("我听到了：$SPOKEN。", app.eventsNamed("speakingLine").first().getString("text"))
        // distinct keeps first appearances, so the first three states must arrive in this order.
        assertEquals(listOf("listening", "thinking", "speaking"), states().distinct().take(3))
        assertEquals(asrPath, app.eventsNamed("asrPath").last().getString("path"))

        assertTrue(app.call("stopConversation").resolved)
        assertEquals("idle", states().last())
    }

    @Test
    fun dictationReturnsWhatWasSaid() {
        app.microphone(AppHarness.testData("goforward.raw"))
        assertTrue(app.call("loadModels").resolved)
        assertTrue(app.call("startDictation").resolved)
        assertTrue(app.pumpUntil(30.0) { recognised() })
        assertEquals(SPOKEN, app.call("stopDictation").data!!.getString("text"))
    }
}
