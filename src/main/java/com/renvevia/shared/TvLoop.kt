package com.renvevia.shared

/**
 * A player screen's state: its playlist, the slide duration, the default
 * choice, whether a choice is needed and what is on the screen now.
 */
data class TvLoop(
    val screen: DeviceResponse,
    val loopId: String? = null,
    val items: List<LoopEntry> = emptyList(),
    /** Seconds per slide. */
    val cycleSec: Int = 0,
    val default: LoopDefault? = null,
    /** The screen needs a choice. */
    val needsChoice: Boolean = false,
    /** What is on the screen now. */
    val playing: LoopPlaying = LoopPlaying("none"),
) {
    companion object {
        /**
         * KEEP_NONE holds the same "none" string that the default playing value is built from, so
         * the two spellings must stay in step.
         */
        const val KEEP_COPY = "copy"

        const val KEEP_NONE = "none"
    }
}
