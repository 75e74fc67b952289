package com.renvevia.shared

/**
 * Состояние экрана плееров: плейлист, длительность слайда, выбор по
 * умолчанию, нужен ли выбор и что сейчас на экране.
 */
data class TvLoop(
    val screen: DeviceResponse,
    val loopId: String? = null,
    val items: List<LoopEntry> = emptyList(),
    /** Секунд на слайд. */
    val cycleSec: Int = 0,
    val default: LoopDefault? = null,
    /** Экран требует выбор. */
    val needsChoice: Boolean = false,
    /** Что сейчас на экране. */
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
