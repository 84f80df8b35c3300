/*
 * Buffers streamed text and emits each trimmed piece ending at a Chinese full stop, comma,
 * question or exclamation mark. Call feed per token, then flush at stream end to emit any
 * unterminated remainder.
 */
package app.brividor.companion.voice

/** 将流式 token 按中文句读标点切成句子，逐句回调 */
class SentenceSplitter(
  private val onSentence: (String) -> Unit,
) {
  private val buffer = StringBuilder()
  private val delimiters = charArrayOf('。', '，', '？', '！')

  fun feed(token: String) {
    buffer.append(token)
    drainComplete()
  }

  fun flush() {
    val rest = buffer.toString().trim()
    if (rest.isNotEmpty()) onSentence(rest)
    buffer.clear()
  }

  private fun drainComplete() {
    val text = buffer.toString()
    var cut = -1
    for (i in text.indices) {
      if (text[i] in delimiters) {
        cut = i
        break
      }
    }
    if (cut < 0) return
    val sentence = buffer.substring(0, cut + 1).trim()
    buffer.delete(0, cut + 1)
    if (sentence.isNotEmpty()) onSentence(sentence)
    // Recursion drains several pieces from one token, e.g. "好。是，" gives two callbacks.
    if (buffer.isNotEmpty()) drainComplete()
  }
}
