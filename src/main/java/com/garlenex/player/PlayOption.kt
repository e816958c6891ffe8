package com.garlenex.player

/**
 * Options for one play: start position in milliseconds, playback speed (1.0 is normal) and the
 * request headers handed to the engine.
 */
data class PlayOption(
    val startPosition: Long = 0L,
    val playbackSpeed: Float = 1.0f,
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        val DEFAULT = PlayOption()
    }
}
