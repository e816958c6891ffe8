package com.garlenex.player.subtitle

/**
 * Supported subtitle formats.
 */
enum class SubtitleFormat {
    /**
     * Each value maps to exactly one parser in SubtitleManager.loadSidecar.
     */
    SRT,
    ASS,
    WEBVTT,
}
