package com.garlenex.player

/**
 * Player callbacks, delivered on the main thread. Every method has an empty default, so an app
 * overrides only those it needs.
 */
interface GarlenexPlayerListener {
    fun onStateChanged(state: PlayState) {}
    fun onProgress(positionMs: Long, durationMs: Long) {}
    fun onError(what: Int, message: String) {}
    fun onBuffering(percent: Int) {}
    fun onVideoSizeChanged(width: Int, height: Int) {}
    fun onFirstFrameRendered() {}
    fun onQualityChanged(quality: String) {}
    fun onSourceSwitched(oldUrl: String, newUrl: String) {}
}
