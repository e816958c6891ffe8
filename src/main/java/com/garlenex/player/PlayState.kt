package com.garlenex.player

/**
 * Playback states that GarlenexPlayer reports through onStateChanged.
 */
enum class PlayState {
    IDLE,
    PREPARING,
    PLAYING,
    PAUSED,
    BUFFERING,
    COMPLETED,
    ERROR
}
