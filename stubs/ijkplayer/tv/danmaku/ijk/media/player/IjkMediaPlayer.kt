/*
 * Stand-in for the ijkplayer engine (IjkMediaPlayer), whose native code cannot load on this JVM.
 * It holds only the members that the player calls. It decodes and draws nothing: it reads the data
 * source to tell whether it can be played, takes an HLS playlist's duration from its #EXTINF lines,
 * runs the playback position on SystemClock and reports the engine's events on the main looper.
 */
package tv.danmaku.ijk.media.player

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

class IjkMediaPlayer {

    companion object {
        const val OPT_CATEGORY_FORMAT = 1
        const val OPT_CATEGORY_PLAYER = 4

        private const val MEDIA_ERROR_UNKNOWN = 1
        private const val MEDIA_ERROR_IO = -1004
        private const val MEDIA_INFO_BUFFERING_START = 701
        private const val MEDIA_INFO_BUFFERING_END = 702
        private const val MEDIA_INFO_FIRST_FRAME = 10001
        private const val SEEK_BUFFERING_MS = 100L

        /**
         * Empty here, so nothing is loaded, whereas ijkplayer's loadLibrariesOnce loads the
         * engine's native libraries.
         */
        @JvmStatic
        fun loadLibrariesOnce(libLoader: Any?) {}

        @JvmStatic
        fun native_profileBegin(libName: String) {}
    }

    fun interface OnPreparedListener { fun onPrepared(mp: IjkMediaPlayer) }
    fun interface OnCompletionListener { fun onCompletion(mp: IjkMediaPlayer) }
    fun interface OnErrorListener { fun onError(mp: IjkMediaPlayer, what: Int, extra: Int): Boolean }
    fun interface OnInfoListener { fun onInfo(mp: IjkMediaPlayer, what: Int, extra: Int): Boolean }
    fun interface OnBufferingUpdateListener { fun onBufferingUpdate(mp: IjkMediaPlayer, percent: Int) }
    fun interface OnVideoSizeChangedListener {
        fun onVideoSizeChanged(mp: IjkMediaPlayer, width: Int, height: Int, sarNum: Int, sarDen: Int)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val options = mutableMapOf<String, Any>()
    private var dataSource: String? = null
    private var surface: Surface? = null
    @Volatile private var released = false
    private var prepared = false
    private var firstFrameReported = false
    private var playing = false
    private var durationMs = 0L
    private var basePositionMs = 0L
    private var startedAtMs = 0L
    private var speed = 1.0f

    private var onPrepared: OnPreparedListener? = null
    private var onCompletion: OnCompletionListener? = null
    private var onError: OnErrorListener? = null
    private var onInfo: OnInfoListener? = null
    private var onBufferingUpdate: OnBufferingUpdateListener? = null
    private var onVideoSizeChanged: OnVideoSizeChangedListener? = null

    private val completion = Runnable { complete() }

    /**
     * Options are only stored, and only the format-category "headers" string is ever read back, in
     * open; any other option has no effect, unlike ijkplayer, which passes each option to its
     * native engine.
     */
    fun setOption(category: Int, name: String, value: Long) { options["$category:$name"] = value }
    fun setOption(category: Int, name: String, value: String) { options["$category:$name"] = value }

    /**
     * The surface is kept but never used, so nothing is rendered to it, whereas ijkplayer draws
     * decoded video onto the surface it is given.
     */
    fun setSurface(surface: Surface?) { this.surface = surface }

    fun setDataSource(path: String) { dataSource = path }

    fun prepareAsync() {
        val source = dataSource
        prepared = false
        firstFrameReported = false
        Thread {
            val duration = try {
                hlsDurationMs(open(source ?: throw IllegalStateException("no data source")))
            } catch (e: Exception) {
                null
            }
            post {
                if (duration == null) {
                    onError?.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO)
                } else {
                    durationMs = duration
                    basePositionMs = 0L
                    prepared = true
                    onPrepared?.onPrepared(this)
                }
            }
        }.start()
    }

    fun start() {
        if (!prepared || playing) return
        startedAtMs = SystemClock.uptimeMillis()
        playing = true
        if (!firstFrameReported) {
            firstFrameReported = true
            post { onInfo?.onInfo(this, MEDIA_INFO_FIRST_FRAME, 0) }
            post { onBufferingUpdate?.onBufferingUpdate(this, 100) }
        }
        scheduleCompletion()
    }

    fun pause() {
        if (!playing) return
        basePositionMs = currentPosition
        playing = false
        handler.removeCallbacks(completion)
    }

    fun stop() = pause()

    fun seekTo(msec: Long) {
        basePositionMs = if (durationMs > 0) msec.coerceIn(0L, durationMs) else msec.coerceAtLeast(0L)
        startedAtMs = SystemClock.uptimeMillis()
        if (playing) {
            post { onInfo?.onInfo(this, MEDIA_INFO_BUFFERING_START, 0) }
            handler.postDelayed({
                if (!released) onInfo?.onInfo(this, MEDIA_INFO_BUFFERING_END, 0)
            }, SEEK_BUFFERING_MS)
            scheduleCompletion()
        }
    }

    fun setSpeed(speed: Float) {
        basePositionMs = currentPosition
        startedAtMs = SystemClock.uptimeMillis()
        this.speed = speed
        if (playing) scheduleCompletion()
    }

    val isPlaying: Boolean get() = playing

    val currentPosition: Long
        get() {
            if (!playing) return basePositionMs
            val position = basePositionMs + ((SystemClock.uptimeMillis() - startedAtMs) * speed).toLong()
            return if (durationMs > 0) position.coerceAtMost(durationMs) else position
        }

    val duration: Long get() = durationMs

    fun release() {
        released = true
        playing = false
        handler.removeCallbacksAndMessages(null)
    }

    fun setOnPreparedListener(listener: OnPreparedListener?) { onPrepared = listener }
    fun setOnCompletionListener(listener: OnCompletionListener?) { onCompletion = listener }
    fun setOnErrorListener(listener: OnErrorListener?) { onError = listener }
    fun setOnInfoListener(listener: OnInfoListener?) { onInfo = listener }
    fun setOnBufferingUpdateListener(listener: OnBufferingUpdateListener?) { onBufferingUpdate = listener }
    /**
     * The size-changed listener is stored but never called, so no video size is ever reported,
     * whereas ijkplayer reports the decoded video size through it.
     */
    fun setOnVideoSizeChangedListener(listener: OnVideoSizeChangedListener?) { onVideoSizeChanged = listener }

    private fun post(action: () -> Unit) {
        handler.post { if (!released) action() }
    }

    /** Completion is due when the position reaches a known duration. */
    private fun scheduleCompletion() {
        handler.removeCallbacks(completion)
        if (durationMs > 0) {
            handler.postDelayed(completion, ((durationMs - currentPosition) / speed).toLong().coerceAtLeast(0L))
        }
    }

    private fun complete() {
        if (released || !playing) return
        basePositionMs = durationMs
        playing = false
        onCompletion?.onCompletion(this)
    }

    /** A file path, file:, http:, https:; garlenex: is the engine's own protocol, read here as http:. */
    private fun open(source: String): InputStream {
        val scheme = if (source.startsWith("/")) "" else source.substringBefore(':', "").lowercase()
        return when (scheme) {
            "" -> File(source).inputStream()
            "file" -> File(URI(source)).inputStream()
            "http", "https", "garlenex" -> {
                val url = if (scheme == "garlenex") "http" + source.substring(scheme.length) else source
                val conn = URL(url).openConnection() as HttpURLConnection
                (options["$OPT_CATEGORY_FORMAT:headers"] as? String)?.split("\r\n")?.forEach { line ->
                    conn.setRequestProperty(line.substringBefore(':').trim(), line.substringAfter(':').trim())
                }
                if (conn.responseCode >= 400) throw IllegalStateException("HTTP ${conn.responseCode}")
                conn.inputStream
            }
            else -> throw IllegalArgumentException("unsupported source: $source")
        }
    }

    /** An HLS playlist's duration is the sum of its #EXTINF; other media are of unknown duration, 0. */
    private fun hlsDurationMs(input: InputStream): Long = input.bufferedReader().use { reader ->
        if (reader.readLine()?.trim() != "#EXTM3U") return@use 0L
        reader.lineSequence().filter { it.startsWith("#EXTINF:") }
            .sumOf { ((it.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0) * 1000).toLong() }
    }
}
