/*
 * The four phases a native voice conversation moves between.
 */
package app.brividor.companion.voice

/** 原生语音会话状态机 */
enum class ConversationState {
  IDLE,
  LISTENING,
  THINKING,
  SPEAKING,
}
