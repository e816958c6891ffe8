package com.garlenex.player.codec

/**
 * bandwidth orders variants within a codec, highest first.
 */
data class VariantInfo(
    val codec: String,       // "hevc", "av1", "h264"
    val resolution: String,  // "1080p", "2160p"
    val bandwidth: Long
)
