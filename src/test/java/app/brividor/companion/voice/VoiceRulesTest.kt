/*
 * Plain unit tests, run without Robolectric, for the sentence splitter, the load result's mode,
 * the cloud ASR WebSocket URL and the model directory checks.
 */
package app.brividor.companion.voice

import app.brividor.companion.voice.asr.AsrModelConfig
import app.brividor.companion.voice.cloud.CloudAsrSettings
import app.brividor.companion.voice.tts.TtsModelConfig
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the jobs rest on. */
class VoiceRulesTest {
    @Test
    fun sentenceSplitterCutsAtEachDelimiterAndFlushesTheRest() {
        val sentences = mutableListOf<String>()
        val splitter = SentenceSplitter { sentences.add(it) }
        splitter.feed("好。是")
        splitter.feed("吗？嗯，对！还有")
        // Each of 。？，！ ends a sentence with the delimiter kept, even when the sentence spans two
        // feeds; the unfinished tail 还有 is held back.
        assertEquals(listOf("好。", "是吗？", "嗯，", "对！"), sentences)
        splitter.feed(" 一点 ")
        splitter.flush()
        splitter.flush()
        // flush emits the held text with its ends trimmed and its inner space kept, and a second
        // flush adds nothing.
        assertEquals(listOf("好。", "是吗？", "嗯，", "对！", "还有 一点"), sentences)
    }

    @Test
    fun loadResultModeFollowsWhichSidesAreReadyAndWhere() {
        val cloudBoth = VoiceLoadResult(false, false, true, cloudTtsEnabled = true, cloudAsrEnabled = true)
        val sherpaAsrCloudTts = VoiceLoadResult(true, false, false, cloudTtsEnabled = true)
        val offline = VoiceLoadResult(true, true, false, cloudTtsEnabled = false)
        val noTts = VoiceLoadResult(true, false, true, cloudTtsEnabled = false)
        val noAsr = VoiceLoadResult(false, true, true, cloudTtsEnabled = false)
        // In these cases the mode is CLOUD whenever cloud TTS is on, OFFLINE only when the first
        // two flags are set with cloud TTS off, and UNAVAILABLE otherwise.
        assertEquals(VoiceEngineMode.CLOUD, cloudBoth.mode)
        assertEquals(VoiceEngineMode.CLOUD, sherpaAsrCloudTts.mode)
        assertEquals(VoiceEngineMode.OFFLINE, offline.mode)
        assertEquals(VoiceEngineMode.UNAVAILABLE, noTts.mode)
        assertEquals(VoiceEngineMode.UNAVAILABLE, noAsr.mode)
        // canStartNativeConversation holds for exactly the three cases whose mode is not
        // UNAVAILABLE.
        assertTrue(cloudBoth.canStartNativeConversation && sherpaAsrCloudTts.canStartNativeConversation && offline.canStartNativeConversation)
        assertFalse(noTts.canStartNativeConversation || noAsr.canStartNativeConversation)
    }

    @Test
    fun asrWebSocketUrlFollowsTheSchemeAndDropsThePath() {
        // https becomes wss and http becomes ws, surrounding spaces are trimmed, the port is kept,
        // and any path is replaced by /ws/voice/asr.
        assertEquals("wss://voice.example/ws/voice/asr", CloudAsrSettings("https://voice.example/api/").wsUrl())
        assertEquals("ws://127.0.0.1:8080/ws/voice/asr", CloudAsrSettings(" http://127.0.0.1:8080/a/b ").wsUrl())
    }

    @Test
    fun modelDirValidationNamesTheFirstMissingItemAndTakesInt8OrFloat() {
        val asr = Files.createTempDirectory("asr").toFile()
        // The checks run in a fixed order (directory, decoder, tokens, encoder, joiner), and only
        // the first missing item is reported; encoder and joiner accept either the int8 or the
        // float file name.
        assertTrue(AsrModelConfig.validateModelDir(File(asr, "none"))!!.startsWith("模型目录不存在"))
        assertTrue(AsrModelConfig.validateModelDir(asr)!!.startsWith("缺少 decoder"))
        File(asr, "decoder-epoch-99-avg-1.onnx").writeText("x")
        assertTrue(AsrModelConfig.validateModelDir(asr)!!.startsWith("缺少 tokens"))
        File(asr, "tokens.txt").writeText("x")
        assertEquals("缺少 encoder（int8 或 float）", AsrModelConfig.validateModelDir(asr))
        File(asr, "encoder-epoch-99-avg-1.onnx").writeText("x")
        assertEquals("缺少 joiner（int8 或 float）", AsrModelConfig.validateModelDir(asr))
        File(asr, "joiner-epoch-99-avg-1.int8.onnx").writeText("x")
        assertNull(AsrModelConfig.validateModelDir(asr))

        val tts = Files.createTempDirectory("tts").toFile()
        File(tts, "model.onnx").writeText("x")
        File(tts, "tokens.txt").writeText("x")
        // TTS also needs lexicon.txt beside model.onnx and tokens.txt.
        assertTrue(TtsModelConfig.validateModelDir(tts)!!.startsWith("缺少 lexicon.txt"))
        File(tts, "lexicon.txt").writeText("x")
        assertNull(TtsModelConfig.validateModelDir(tts))
    }
}
