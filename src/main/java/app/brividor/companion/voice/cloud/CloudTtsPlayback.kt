/*
 * Plays a WAV file through MediaPlayer while blocking the caller until playback ends. The caller
 * starts preparation asynchronously, then waits on a latch that the completion or error listener
 * releases, or for up to 120 seconds. MediaPlayer delivers listeners on the creating thread's
 * Looper, or on the main Looper if it has none, so the waiting thread must not be the one that
 * delivers them. Whatever happens, the player is released and the file deleted.
 */
package app.brividor.companion.voice.cloud

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * 用 MediaPlayer 播放服务端返回的 WAV（云端 TTS 路径），播放后删除文件。
 */
object CloudTtsPlayback {
    private const val TAG = "CloudTtsPlayback"

    fun playWav(file: File, onPlaybackStart: (() -> Unit)? = null): Long {
        val latch = CountDownLatch(1)
        val fatal = AtomicReference<String?>(null)
        val start = System.currentTimeMillis()
        // This guard limits onPlaybackStart to one call per play, made just before start.
        var started = false
        val player = MediaPlayer()
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            player.setDataSource(file.absolutePath)
            player.setOnPreparedListener {
                if (!started) {
                    started = true
                    onPlaybackStart?.invoke()
                }
                player.start()
            }
            player.setOnCompletionListener { latch.countDown() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener { _, what, extra ->
                fatal.set("MediaPlayer error what=$what extra=$extra")
                latch.countDown()
                true
            }
            player.prepareAsync()
            // 最多等待 120 秒，播放完成或出错时提前结束。
            val finished = latch.await(120, TimeUnit.SECONDS)
            // Elapsed time includes preparation, not just the audio.
            val elapsed = System.currentTimeMillis() - start
            if (!finished) {
                Log.w(TAG, "降级原因: WAV 播放超时 file=${file.name}")
            }
            // A player error is only logged, and the elapsed time is still returned.
            fatal.get()?.let { Log.w(TAG, it) }
            Log.i(TAG, "TTS_PLAY_DONE aliyun-cloud playMs=$elapsed file=${file.name}")
            return elapsed
        } catch (e: Exception) {
            Log.w(TAG, "降级原因: WAV 播放失败 - ${e.message}", e)
            // 0 is returned only when setup throws, for example if setDataSource fails.
            return 0L
        } finally {
            try {
                player.release()
            } catch (_: Exception) {}
            // The file is deleted after success, timeout or failure alike, and the delete result
            // is ignored.
            file.delete()
        }
    }
}
