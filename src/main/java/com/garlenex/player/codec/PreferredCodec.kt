/*
 * Codec choices, listed from most to least preferred by preferredCodec.
 */
package com.garlenex.player.codec

enum class PreferredCodec {
    SUPER_RES, AV1, HEVC, H264
}
