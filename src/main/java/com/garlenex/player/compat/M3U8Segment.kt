package com.garlenex.player.compat

/**
 * One media segment: url resolved against its playlist, duration in seconds from #EXTINF.
 */
data class M3U8Segment(
    val url: String,
    val duration: Double
)
