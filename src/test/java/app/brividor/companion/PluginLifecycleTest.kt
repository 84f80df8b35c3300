package app.brividor.companion

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.CloudStandInServer

/** isAvailable, loadModels and release with the cloud stand-in on. */
@RunWith(RobolectricTestRunner::class)
class PluginLifecycleTest {
    private val server = CloudStandInServer().start()
    private val app = AppHarness().endpoints(server).start()

    @After
    fun tearDown() {
        server.close()
    }

    @Test
    fun isAvailableBeforeAnyLoadReportsNothingReady() {
        val status = app.call("isAvailable").data!!
        for (flag in listOf("asrReady", "ttsReady", "llmReady", "available", "sherpaReady", "cloudTtsEnabled")) {
            assertFalse(flag, status.getBoolean(flag))
        }
        assertEquals("unavailable", status.getString("engineMode"))
        assertEquals("none", status.getString("lastTtsPath"))
        assertEquals("none", status.getString("lastAsrPath"))
        app.destroy()
    }

    @Test
    fun loadModelsPrefersCloudAndReleaseTearsDown() {
        val loaded = app.call("loadModels").data!!
        assertEquals("cloud", loaded.getString("engineMode"))
        for (flag in listOf("asrReady", "ttsReady", "llmReady", "cloudAsrEnabled", "cloudTtsEnabled")) {
            assertTrue(flag, loaded.getBoolean(flag))
        }
        // The cloud path is whole, so no bundled model is copied.
        assertFalse(loaded.getBoolean("modelFilesReady"))

        assertTrue(app.call("release").resolved)
        assertEquals("unavailable", app.call("isAvailable").data!!.getString("engineMode"))
        app.destroy()
    }
}
