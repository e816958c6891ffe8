package com.garlenex.player.subtitle

/**
 * Internal representation of a subtitle cue.
 * Times are in milliseconds.
 */
data class SubtitleCue(
    val startMs: Long,
    val endMs: Long,
    val text: String,
)
