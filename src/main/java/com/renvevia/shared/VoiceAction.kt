package com.renvevia.shared

/** The action derived from a voice command: plain data with no Android dependency. */
data class VoiceAction(
  val type: String, // VoiceAction.PLAY_PLAYLIST | NEXT | PREVIOUS | PAUSE | RESUME | STOP
  val playlistId: String? = null,
  val name: String? = null
) {
  companion object {
    const val NEXT = "next"
    const val PAUSE = "pause"
    const val PLAY_PLAYLIST = "play_playlist"
    const val PREVIOUS = "previous"
    const val RESUME = "resume"
    const val STOP = "stop"
  }
}
