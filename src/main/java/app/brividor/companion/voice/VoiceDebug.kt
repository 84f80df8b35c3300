/*
 * Forwards info, warning and error messages to Android's Log only while the volatile enabled
 * switch is on; otherwise each call does nothing.
 */
package app.brividor.companion.voice

import android.util.Log

/** 语音调试日志开关：仅在 [enabled] 时输出。 */
object VoiceDebug {
  @Volatile var enabled: Boolean = false

  fun i(tag: String, message: String) {
    if (enabled) Log.i(tag, message)
  }

  fun w(tag: String, message: String) {
    if (enabled) Log.w(tag, message)
  }

  fun e(tag: String, message: String, error: Throwable? = null) {
    if (enabled) Log.e(tag, message, error)
  }
}
