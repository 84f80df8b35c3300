/*
 * Checks the plugin's status flags across its lifecycle with the cloud endpoints set and no
 * microphone permission granted. Each test gets a fresh AppHarness from the field initialiser,
 * while the lazily started server is shared by the whole class. tearDown destroys the activity,
 * which AppHarness skips if the test already did so.
 */
package app.brividor.companion

import com.getcapacitor.JSObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.CloudStandInServer

/** isAvailable, loadModels, release and the app's destroy with the cloud stand-in on; the rejections before any work. */
@RunWith(RobolectricTestRunner::class)
class PluginLifecycleTest {
    companion object {
        /** BuildConfig reads the endpoints once a JVM, so one server serves the whole class. */
        val server by lazy { CloudStandInServer().start() }
    }

    private val app = AppHarness().endpoints(server).start()

    @After
    fun tearDown() = app.destroy()

    /**
     * This is the baseline after no load, a release or a destroy: every readiness flag is false,
     * the mode is unavailable and both last paths are none.
     */
    private fun assertNothingReady(status: JSObject) {
        for (flag in listOf("asrReady", "ttsReady", "llmReady", "available", "sherpaReady", "cloudTtsEnabled", "cloudAsrEnabled")) {
            assertFalse(flag, status.getBoolean(flag))
        }
        assertEquals("unavailable", status.getString("engineMode"))
        assertEquals("none", status.getString("lastTtsPath"))
        assertEquals("none", status.getString("lastAsrPath"))
    }

    @Test
    fun isAvailableBeforeAnyLoadReportsNothingReady() {
        assertNothingReady(app.call("isAvailable").data!!)
    }

    @Test
    fun loadModelsPrefersTheCloudAndReleaseTearsItDown() {
        val loaded = app.call("loadModels").data!!
        assertEquals("cloud", loaded.getString("engineMode"))
        for (flag in listOf("asrReady", "ttsReady", "llmReady", "available", "cloudAsrEnabled", "cloudTtsEnabled")) {
            assertTrue(flag, loaded.getBoolean(flag))
        }
        // The cloud path is whole, so no bundled model is copied.
        assertFalse(loaded.getBoolean("modelFilesReady"))

        assertTrue(app.call("release").resolved)
        assertNothingReady(app.call("isAvailable").data!!)
    }

    @Test
    fun destroyingTheActivityTearsTheEnginesDown() {
        assertTrue(app.call("loadModels").resolved)
        app.destroy()
        assertNothingReady(app.call("isAvailable").data!!)
    }

    @Test
    fun destroyingTheActivityDuringALoadTearsTheEnginesDownWhenTheLoadEnds() {
        // Destroying the activity mid-load makes loadModels reject, and the engines it built are
        // gone once the load ends.
        assertFalse(app.call("loadModels", whileRunning = { app.destroy() }).resolved)
        assertNothingReady(app.call("isAvailable").data!!)
    }

    @Test
    fun callsWithoutMicrophoneTextOrRecordingAreRejectedOrEmpty() {
        // The harness started without grantMic, so both listening calls reject with
        // MIC_PERMISSION.
        for (method in listOf("startConversation", "startDictation")) {
            val answer = app.call(method)
            assertEquals(method, "MIC_PERMISSION", answer.code)
        }
        assertEquals("文本为空", app.call("speakText", JSObject().put("text", "  ")).message)
        assertEquals("文本为空", app.call("speakText").message)
        // Stopping a dictation that never started resolves with empty text rather than rejecting.
        assertEquals("", app.call("stopDictation").data!!.getString("text"))
    }
}
