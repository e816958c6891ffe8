/*
 * Wraps one IjkMediaPlayer behind a null-tolerant API: create builds and configures a fresh player
 * from the decode mode, headers and extra options, and each control, query and listener call then
 * forwards to whatever player is current. Control and query calls catch exceptions, logging them
 * or returning false or 0. setDataSource and prepareAsync also report failures through
 * onBridgeError. Listeners attach only to the player that exists when they are set, so they must
 * be set after create and set again after recreateWithSoftwareDecode.
 */
package com.garlenex.player.internal

import android.util.Log
import android.view.Surface
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class IjkBridge {

    /**
     * AUTO maps to the same mediacodec value as HARDWARE, so falling back to software means
     * calling recreateWithSoftwareDecode.
     */
    enum class CodecMode {
        HARDWARE,   // mediacodec=1, 要求设备支持
        SOFTWARE,   // mediacodec=0, 所有设备兜底
        AUTO        // mediacodec=1, 先尝试硬解
    }

    companion object {
        private const val TAG = "IjkBridge"

        // IjkMediaPlayer info codes
        const val IJK_INFO_PREPARED = 3
        const val IJK_INFO_BUFFERING_START = 701     // MEDIA_INFO_BUFFERING_START
        const val IJK_INFO_BUFFERING_END = 702    // MEDIA_INFO_BUFFERING_END
        const val IJK_INFO_FIRST_FRAME = 10001
    }

    private var ijkPlayer: IjkMediaPlayer? = null
    /**
     * Guards release against running twice. create resets it, so each new player can be released
     * once.
     */
    @Volatile
    private var released = false

    /** 引擎错误回调 */
    var onBridgeError: ((Exception) -> Unit)? = null

    // ── 初始化 ──

    fun create(
        codecMode: CodecMode = CodecMode.AUTO,
        headers: Map<String, String> = emptyMap(),
        extraOptions: Map<String, Long> = emptyMap()
    ) {
        // The old player is released directly rather than through release(), so calling create
        // twice does not leave a native player behind.
        ijkPlayer?.release()
        released = false

        val player = IjkMediaPlayer()

        // 解码模式
        val mediacodec = when (codecMode) {
            CodecMode.HARDWARE -> 1L
            CodecMode.SOFTWARE -> 0L
            CodecMode.AUTO -> 1L  // 先尝试硬解
        }
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", mediacodec)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1L)

        // Headers
        if (headers.isNotEmpty()) {
            // Entries are joined with CRLF, so {"A": "1", "B": "2"} becomes "A: 1\r\nB: 2".
            val headerStr = headers.entries.joinToString("\r\n") { "${it.key}: ${it.value}" }
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "headers", headerStr)
        }

        // 首帧优化（抽离到独立类）
        FirstFrameOptimizer.apply(player)

        // 额外自定义选项
        for ((key, value) in extraOptions) {
            // These are applied last, after FirstFrameOptimizer, and all go under the player
            // category, so format-category options cannot be passed this way.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, key, value)
        }

        // The player is published only after every option is set, so the other methods never see a
        // half-configured instance.
        ijkPlayer = player
    }

    /**
     * extraOptions are not carried over. Surface, data source and listeners must be set again on
     * the new player.
     */
    fun recreateWithSoftwareDecode(headers: Map<String, String> = emptyMap()) {
        release()
        create(CodecMode.SOFTWARE, headers)
    }

    // ── 控制 ──

    fun setSurface(surface: Surface) {
        try {
            ijkPlayer?.setSurface(surface)
        } catch (e: Exception) {
            Log.w(TAG, "setSurface failed: ${e.message}")
        }
    }

    fun setDataSource(url: String) {
        val player = ijkPlayer
        // Without a player the call is only logged; unlike the plain controls below, real failures
        // also reach onBridgeError.
        if (player == null) {
            Log.w(TAG, "setDataSource called but ijkPlayer is null")
            return
        }
        try {
            player.setDataSource(url)
        } catch (e: Exception) {
            Log.e(TAG, "setDataSource failed: url=$url, error=${e.message}")
            onBridgeError?.invoke(e)
        }
    }

    fun prepareAsync() {
        val player = ijkPlayer
        if (player == null) {
            Log.w(TAG, "prepareAsync called but ijkPlayer is null")
            return
        }
        try {
            player.prepareAsync()
        } catch (e: Exception) {
            Log.e(TAG, "prepareAsync failed: ${e.message}")
            onBridgeError?.invoke(e)
        }
    }

    fun start() {
        try {
            ijkPlayer?.start()
        } catch (e: Exception) {
            Log.w(TAG, "start failed: ${e.message}")
        }
    }

    fun pause() {
        try {
            ijkPlayer?.pause()
        } catch (e: Exception) {
            Log.w(TAG, "pause failed: ${e.message}")
        }
    }

    fun stop() {
        try {
            ijkPlayer?.stop()
        } catch (e: Exception) {
            Log.w(TAG, "stop failed: ${e.message}")
        }
    }

    fun seekTo(ms: Long) {
        try {
            ijkPlayer?.seekTo(ms)
        } catch (e: Exception) {
            Log.w(TAG, "seekTo failed: position=$ms, error=${e.message}")
        }
    }

    fun setSpeed(speed: Float) {
        try {
            ijkPlayer?.setSpeed(speed)
        } catch (e: Exception) {
            Log.w(TAG, "setSpeed failed: speed=$speed, error=${e.message}")
        }
    }

    /**
     * With no player, or on any exception, these return false or 0, so a duration of 0 cannot be
     * told apart from an unknown one.
     */
    fun isPlaying(): Boolean = try { ijkPlayer?.isPlaying ?: false } catch (_: Exception) { false }
    val currentPosition: Long get() = try { ijkPlayer?.currentPosition ?: 0L } catch (_: Exception) { 0L }
    val duration: Long get() = try { ijkPlayer?.duration ?: 0L } catch (_: Exception) { 0L }

    /**
     * After this, ijkPlayer is null and every forwarded call becomes a no-op until create runs
     * again.
     */
    fun release() {
        if (released) return
        try {
            ijkPlayer?.release()
        } catch (e: Exception) {
            Log.w(TAG, "release failed: ${e.message}")
        }
        ijkPlayer = null
        released = true
    }

    // ── 监听器 ──

    fun setOnPreparedListener(listener: () -> Unit) {
        ijkPlayer?.setOnPreparedListener { listener() }
    }

    fun setOnCompletionListener(listener: () -> Unit) {
        ijkPlayer?.setOnCompletionListener { listener() }
    }

    fun setOnErrorListener(listener: (what: Int, extra: Int) -> Boolean) {
        // The listener's return value is passed straight back to the player as its error result.
        ijkPlayer?.setOnErrorListener { _, what, extra -> listener(what, extra) }
    }

    fun setOnInfoListener(listener: (what: Int, extra: Int) -> Unit) {
        // Always returns true to the player, whatever the listener does.
        ijkPlayer?.setOnInfoListener { _, what, extra -> listener(what, extra); true }
    }

    fun setOnBufferingUpdateListener(listener: (percent: Int) -> Unit) {
        ijkPlayer?.setOnBufferingUpdateListener { _, percent -> listener(percent) }
    }

    fun setOnVideoSizeChangedListener(listener: (width: Int, height: Int) -> Unit) {
        // Only width and height are forwarded; the two trailing values are dropped.
        ijkPlayer?.setOnVideoSizeChangedListener { _, w, h, _, _ -> listener(w, h) }
    }
}
