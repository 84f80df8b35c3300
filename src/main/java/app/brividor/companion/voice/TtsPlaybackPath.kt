/*
 * Names the text-to-speech playback routes, with NONE meaning no route.
 */
package app.brividor.companion.voice

enum class TtsPlaybackPath {
  EDGE_CLOUD,
  SHERPA_LOCAL,
  SYSTEM,
  NONE,
}
