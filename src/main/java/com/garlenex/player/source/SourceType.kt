package com.garlenex.player.source

/**
 * Source type for video URL classification.
 */
enum class SourceType {
    /** Own .zqmf resource — protocol: zqmf:// or extension: .zqmf */
    OWN_ZQMF,
    /** Third-party HLS stream — extension: .m3u8/.m3u */
    THIRD_PARTY_HLS,
    /** Third-party DASH stream — extension: .mpd */
    THIRD_PARTY_DASH,
    /** Third-party direct media — extension: .mp4/.flv/.mkv/.avi/.webm/.ts */
    THIRD_PARTY_DIRECT,
    /** Unknown source */
    UNKNOWN,
}
