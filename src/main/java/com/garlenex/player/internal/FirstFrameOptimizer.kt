/*
 * Configures an IjkMediaPlayer with fixed demuxer, player and network options that cut stream
 * probing and cap buffering to reach the first frame sooner.
 */
package com.garlenex.player.internal

import tv.danmaku.ijk.media.player.IjkMediaPlayer

object FirstFrameOptimizer {

    fun apply(player: IjkMediaPlayer) {
        // ── Demuxer options ──
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 100000L)
        // FFmpeg counts analyzeduration in microseconds (100000 = 0.1 s) and probesize in bytes
        // (10240 = 10 KiB).
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10240L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1L)

        // ── Player options ──
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5L)
        // 10485760 bytes is 10 MiB.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 10485760L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", 60L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 5L)

        // ── Network options ──
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1L)
        // In microseconds: 10000000 is 10 seconds.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", 10000000L)
    }
}
