/*
 * Builds a video player on top of IjkBridge that picks a decode mode at construction, routes URLs
 * by detected source type, and reports state, progress, errors and metrics to registered
 * listeners. Construction checks the device against the config blacklist and a cached H.264
 * hardware-decode check, then creates the bridge and attaches its callbacks. Each play path
 * records the URL and option, resets metrics and the trace session, moves to PREPARING and calls
 * prepareAsync; the prepared callback starts playback and the progress chain. On an error the
 * player first retries once with software decode, then lets the retry manager choose between a
 * source switch and a final error.
 */
package com.garlenex.player

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.garlenex.player.codec.DeviceCapabilityDetector
import com.garlenex.player.config.ConfigManager
import com.garlenex.player.internal.AbrController
import com.garlenex.player.internal.BackgroundPlayService
import com.garlenex.player.internal.HardwareDecodeVerifier
import com.garlenex.player.internal.IjkBridge
import com.garlenex.player.internal.LowEndDeviceProtector
import com.garlenex.player.internal.NetworkMonitor
import com.garlenex.player.internal.NetworkPolicy
import com.garlenex.player.internal.NetworkType
import com.garlenex.player.internal.PreloadManager
import com.garlenex.player.internal.SegmentRetryManager
import com.garlenex.player.monitor.DeviceInfo
import com.garlenex.player.monitor.DeviceInfoCollector
import com.garlenex.player.monitor.PlaybackMetrics
import com.garlenex.player.monitor.PlaybackTracer
import com.garlenex.player.monitor.TraceEntry
import com.garlenex.player.source.SourceRouter
import com.garlenex.player.source.SourceType
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * The constructor loads the native libraries and, when no cached result exists, runs a
 * hardware-decode verification before it returns.
 */
class GarlenexPlayer(private val context: Context) {

    /**
     * A var because resetBridge swaps in a new instance, and every new instance needs
     * setupListeners called on it again.
     */
    private var bridge = IjkBridge()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write lets a listener add or remove listeners from inside a callback while forEach
     * is iterating.
     */
    private val listeners = CopyOnWriteArrayList<GarlenexPlayerListener>()
    /**
     * The single self-reposting progress task, kept so stopProgressUpdates can cancel it; null
     * when none is scheduled.
     */
    private var progressRunnable: Runnable? = null
    /**
     * Changed only through updateState, so listeners hear about every transition.
     */
    private var _state: PlayState = PlayState.IDLE

    private val retryManager = SegmentRetryManager()
    private var abrController: AbrController? = null
    private val preloadManager = PreloadManager(File(context.cacheDir, "garlenex_preload"))
    private val metrics = PlaybackMetrics()
    private val tracer = PlaybackTracer()
    private val networkMonitor = NetworkMonitor(context)
    /**
     * Starts as AUTO and may become SOFTWARE in init or after an error fallback; playOwnSource
     * sets it back to AUTO, and each bridge creation reads it.
     */
    private var currentCodecMode = IjkBridge.CodecMode.AUTO
    private var currentUrl = ""
    private var currentOption = PlayOption.DEFAULT
    /**
     * Allows one hardware-to-software retry per playback; each new play and each source-switch
     * replay clears it.
     */
    private var hasTriedSoftwareFallback = false
    /**
     * Uptime captured at BUFFERING_START and subtracted at BUFFERING_END to get the stutter
     * length.
     */
    private var bufferingStartTimeMs: Long = 0L
    private var playStartTimeMs: Long = 0L

    /**
     * With AUTO_PAUSE, a lost network pauses a PLAYING player and a restored one resumes a PAUSED
     * player; other policies leave playback alone.
     */
    var networkPolicy = NetworkPolicy.BUFFER_ONLY
    /**
     * Assigned once in init from total RAM in MiB and the processor count.
     */
    val deviceConstraints: LowEndDeviceProtector.Constraints

    val state: PlayState get() = _state
    /**
     * Both values are read from whichever bridge instance is current at the time of the call.
     */
    val duration: Long get() = bridge.duration
    val currentPosition: Long get() = bridge.currentPosition

    /** ワーカースレッドから呼ばれた場合、メインスレッドのHandlerに転送 */
    private inline fun ensureMainThread(crossinline action: () -> Unit) {
        // On the main thread the action runs immediately and in order; otherwise it is posted, so
        // the caller returns before it has run.
        if (Looper.myLooper() == Looper.getMainLooper()) action()
        else mainHandler.post { action() }
    }

    init {
        // The native libraries must be loaded before bridge.create runs below.
        IjkMediaPlayer.loadLibrariesOnce(null)
        IjkMediaPlayer.native_profileBegin("libijkplayer.so")

        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // Integer division from bytes to MiB, e.g. 3,221,225,472 bytes gives 3072.
        val totalMemoryMb = memInfo.totalMem / (1024 * 1024)
        val cpuCores = Runtime.getRuntime().availableProcessors()
        deviceConstraints = LowEndDeviceProtector.evaluate(totalMemoryMb, cpuCores)

        // デバイス互換性チェック: 黒名単デバイス → ソフトウェアデコード強制
        val config = ConfigManager.getConfig()
        // Entries match as case-insensitive substrings of "MODEL|DEVICE", so an entry "abc"
        // matches "XABC1|dev".
        val deviceId = "${Build.MODEL}|${Build.DEVICE}"
        val isBlacklisted = config.deviceBlacklist.any { deviceId.contains(it, ignoreCase = true) }
        if (isBlacklisted) {
            currentCodecMode = IjkBridge.CodecMode.SOFTWARE
            tracer.log("device_blacklisted", "model=$deviceId, forced software decode")
        }

        // ハードウェアデコード実際検証（1回のみ、キャッシュ）
        if (currentCodecMode != IjkBridge.CodecMode.SOFTWARE) {
            // The verdict is stored per MIME type; verify runs only when there is no stored value,
            // and its result is saved for later players.
            val cachedResult = HardwareDecodeVerifier.cachedResult(context, "video/avc")
            val decodeOk = cachedResult
                ?: HardwareDecodeVerifier.verify("video/avc").also {
                    HardwareDecodeVerifier.cacheResult(context, "video/avc", it)
                }
            if (!decodeOk) {
                currentCodecMode = IjkBridge.CodecMode.SOFTWARE
                tracer.log("hw_decode_failed", "H.264 test-frame verification failed, forced software")
            } else {
                tracer.log("hw_decode_verified", "H.264 hardware decode OK")
            }
        }

        // Created without headers; headers are passed only when resetBridge builds a new bridge.
        bridge.create(currentCodecMode)
        setupListeners()

        // ネットワーク監視開始
        networkMonitor.start(
            onLost = {
                tracer.log("network_lost", "type=${networkMonitor.networkType()}")
                if (networkPolicy == NetworkPolicy.AUTO_PAUSE && _state == PlayState.PLAYING) {
                    // pause() checks the state again once it runs on the main thread.
                    pause()
                    tracer.log("auto_pause", "network lost, policy=AUTO_PAUSE")
                }
            },
            onAvailable = {
                tracer.log("network_available", "type=${networkMonitor.networkType()}")
                if (networkPolicy == NetworkPolicy.AUTO_PAUSE && _state == PlayState.PAUSED) {
                    resume()
                    tracer.log("auto_resume", "network restored, policy=AUTO_PAUSE")
                }
            }
        )
    }

    fun addListener(listener: GarlenexPlayerListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: GarlenexPlayerListener) {
        listeners.remove(listener)
    }

    /**
     * The view is remembered so that resetBridge and the software fallback can register the
     * surface callback again.
     */
    fun bindView(surfaceView: GarlenexSurfaceView) {
        boundSurfaceView = surfaceView
        surfaceView.setOnSurfaceAvailable { surface ->
            bridge.setSurface(surface)
        }
    }

    private var boundSurfaceView: GarlenexSurfaceView? = null

    fun play(url: String) {
        ensureMainThread { playInternal(url) }
    }

    /**
     * Shared by the plain-URL and PlaySource overloads; the routed overload uses prepareAndPlay
     * instead.
     */
    private fun playInternal(url: String, option: PlayOption = PlayOption.DEFAULT) {
        // Whitespace-only URLs count as blank; listeners get code -1 and the state is left as it
        // is.
        if (url.isBlank()) {
            listeners.forEach { it.onError(-1, "URL is empty") }
            return
        }

        currentUrl = url
        currentOption = option
        hasTriedSoftwareFallback = false
        playStartTimeMs = SystemClock.elapsedRealtime()
        metrics.reset()
        tracer.startSession(url)

        // The bridge built in init is used as is for a first play without headers; any other state,
        // or an option with headers, gets a fresh bridge that carries them.
        if (_state != PlayState.IDLE || option.headers.isNotEmpty()) {
            resetBridge()
        }

        // PREPARING is set before prepareAsync, so listeners see it ahead of the PLAYING posted
        // from the prepared callback.
        updateState(PlayState.PREPARING)
        bridge.setDataSource(url)
        bridge.prepareAsync()
    }

    fun play(source: PlaySource, option: PlayOption = PlayOption.DEFAULT) {
        ensureMainThread {
            // Binding the source lets the retry manager's SWITCH_SOURCE decision apply to its
            // URLs.
            retryManager.bindSource(source)
            playSource = source

            // Read by the prepared callback, which seeks to it and then sets it to 0; 0 means
            // start from the beginning.
            pendingSeekPosition = option.startPosition

            playInternal(source.currentUrl, option)

            // A speed of 1.0 is not passed on to the bridge at all. It is set after playInternal,
            // so it reaches the bridge that plays.
            if (option.playbackSpeed != 1.0f) {
                setSpeed(option.playbackSpeed)
            }
        }
    }

    private var pendingSeekPosition: Long = 0
    private var playSource: PlaySource? = null

    /**
     * Routes by SourceRouter.detect; every branch ends in prepareAndPlay, which always replaces
     * the bridge.
     */
    fun play(url: String, option: PlayOption) {
        ensureMainThread {
            currentOption = option
            tracer.log("play_with_option", "url=${url}, headers=${option.headers.size}")

            val sourceType = SourceRouter.detect(url)
            tracer.log("source_detected", "type=${sourceType}")

            when (sourceType) {
                SourceType.OWN_ZQMF -> playOwnSource(url, option)
                SourceType.THIRD_PARTY_HLS -> playThirdPartyHls(url, option)
                SourceType.THIRD_PARTY_DASH, SourceType.THIRD_PARTY_DIRECT -> playDirect(url, option)
                SourceType.UNKNOWN -> probeAndPlay(url, option)
            }
        }
    }

    /**
     * Wi-Fi raises the count to at least 5 (3 becomes 5, 8 stays 8), cellular always uses 1, and
     * any other type keeps the caller's value.
     */
    fun preload(url: String, segmentCount: Int = 3) {
        val type = networkMonitor.networkType()
        val adjustedCount = when (type) {
            NetworkType.WIFI -> segmentCount.coerceAtLeast(5)
            NetworkType.CELLULAR -> 1
            else -> segmentCount
        }
        preloadManager.preload(url, adjustedCount)
        tracer.log("preload", "url=$url, segments=$adjustedCount, network=${networkMonitor.networkType()}")
    }

    fun switchQuality(quality: String) {
        // The controller is asked only if one exists, but listeners are told of the new quality
        // either way.
        abrController?.forceQuality(quality)
        tracer.log("quality_switch", "quality=$quality")
        listeners.forEach { it.onQualityChanged(quality) }
    }

    fun enableBackgroundPlay(enable: Boolean) {
        if (enable) {
            // Notification controls drive this player: play/pause pauses from PLAYING and
            // otherwise calls resume, which acts only from PAUSED, and stop releases the player.
            BackgroundPlayService.setCallbacks(
                onPlayPause = { if (_state == PlayState.PLAYING) pause() else resume() },
                onStop = { release() },
                onSwipeDismiss = { pause() }
            )
            val intent = Intent(context, BackgroundPlayService::class.java)
            // From Android 8.0 a service started this way must be started with
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            tracer.log("background_play", "enabled")
        } else {
            context.stopService(Intent(context, BackgroundPlayService::class.java))
            tracer.log("background_play", "disabled")
        }
    }

    fun pause() {
        ensureMainThread {
            // Only PLAYING can pause; calls in PREPARING or BUFFERING do nothing.
            if (_state == PlayState.PLAYING) {
                bridge.pause()
                updateState(PlayState.PAUSED)
                stopProgressUpdates()
                tracer.log("pause")
            }
        }
    }

    fun resume() {
        ensureMainThread {
            // Only PAUSED can resume; the progress chain restarts along with playback.
            if (_state == PlayState.PAUSED) {
                bridge.start()
                updateState(PlayState.PLAYING)
                startProgressUpdates()
                tracer.log("resume")
            }
        }
    }

    fun seekTo(positionMs: Long) {
        ensureMainThread {
            // Seeks on the current bridge without checking or changing the state.
            bridge.seekTo(positionMs)
            tracer.log("seek", "position=$positionMs")
        }
    }

    fun setSpeed(speed: Float) {
        // Clamped to 0.5–3.0, so 4.0 becomes 3.0 and 0.25 becomes 0.5; runs on the calling thread.
        val clamped = speed.coerceIn(0.5f, 3.0f)
        bridge.setSpeed(clamped)
        tracer.log("speed", "speed=$clamped")
    }

    fun release() {
        ensureMainThread {
            // Progress is stopped first because the pending runnable reads the bridge that is
            // released below.
            stopProgressUpdates()
            networkMonitor.stop()
            preloadManager.shutdown()
            tracer.endSession()
            bridge.release()
            // Listeners are cleared before the state change, so no onStateChanged(IDLE) is
            // delivered.
            listeners.clear()
            updateState(PlayState.IDLE)
        }
    }

    fun getMetricsSnapshot(): PlaybackMetrics.Snapshot = metrics.snapshot()
    fun getPlaybackTrace(): List<TraceEntry> = tracer.getSessionLog()
    fun getPlaybackTraceJson(): String = tracer.toJson()
    fun getDeviceInfo(): DeviceInfo = DeviceInfoCollector.collect(context, networkMonitor.networkType().name)

    private fun resetBridge() {
        // The progress chain is stopped before release because it reads the old bridge.
        stopProgressUpdates()
        bridge.release()
        bridge = IjkBridge()
        // Headers come from currentOption, so callers set currentOption before calling this.
        bridge.create(currentCodecMode, currentOption.headers)
        setupListeners()
        // The surface callback is registered again for the new bridge; the lambda reads the bridge
        // field at call time.
        boundSurfaceView?.setOnSurfaceAvailable { surface ->
            bridge.setSurface(surface)
        }
    }

    private fun setupListeners() {
        // Playback starts at once; a pending start position is applied and then set to 0, so later
        // prepares from a fallback or source switch start at the beginning.
        bridge.setOnPreparedListener {
            bridge.start()
            if (pendingSeekPosition > 0) {
                bridge.seekTo(pendingSeekPosition)
                pendingSeekPosition = 0L
            }
            // State changes and the progress chain are posted to the main thread, where the other
            // state updates run.
            mainHandler.post {
                updateState(PlayState.PLAYING)
                startProgressUpdates()
                tracer.log("prepared", "started playback")
            }
        }

        bridge.setOnCompletionListener {
            mainHandler.post {
                stopProgressUpdates()
                updateState(PlayState.COMPLETED)
                tracer.log("completed")
            }
        }

        bridge.setOnErrorListener { what, extra ->
            mainHandler.post {
                tracer.log("error", "what=$what, extra=$extra, codecMode=${currentCodecMode}")

                // 1. ハードウェアデコード失敗時、ソフトウェアデコードにフォールバック
                if (!hasTriedSoftwareFallback && currentCodecMode != IjkBridge.CodecMode.SOFTWARE) {
                    hasTriedSoftwareFallback = true
                    metrics.recordDecodeFallback()
                    metrics.decodeMode = "software"
                    tracer.log("decode_fallback", "hw→sw")
                    fallbackToSoftwareDecode()
                    return@post
                }

                // 2. セグメントリトライ (セグメント番号は0固定)
                val effectiveSegment = 0
                // SWITCH_SOURCE replays on the source's URL; every other action ends in ERROR with
                // a readable message.
                val action = retryManager.onSegmentFailed(effectiveSegment)
                tracer.log("retry_action", "action=$action")
                if (action == SegmentRetryManager.Action.SWITCH_SOURCE) {
                    val oldUrl = currentUrl
                    // The URL comes from the bound PlaySource, or the current URL is reused when
                    // no source is bound.
                    val newUrl = playSource?.currentUrl ?: currentUrl
                    metrics.recordSourceSwitch()
                    tracer.log("source_switch", "from=$oldUrl")
                    listeners.forEach { it.onSourceSwitched(oldUrl, newUrl) }
                    // The replay clears the fallback flag, so the new URL gets its own retry
                    // chance.
                    replayWithCurrentSettings(newUrl)
                } else {
                    updateState(PlayState.ERROR)
                    tracer.log("final_error", "what=$what, extra=$extra")
                    val errorMsg = describeError(what, extra)
                    listeners.forEach { it.onError(what, errorMsg) }
                }
            }
            // Returning true tells the bridge that the error has been handled.
            true
        }

        bridge.setOnInfoListener { what, _ ->
            mainHandler.post {
                when (what) {
                    // バッファリング開始
                    IjkBridge.IJK_INFO_BUFFERING_START -> {
                        bufferingStartTimeMs = SystemClock.elapsedRealtime()
                        updateState(PlayState.BUFFERING)
                        tracer.log("buffering_start")
                    }
                    // バッファリング終了
                    IjkBridge.IJK_INFO_BUFFERING_END -> {
                        // For example, a start at 10,000 ms and an end at 10,750 ms record a 750
                        // ms stutter.
                        val stutterMs = SystemClock.elapsedRealtime() - bufferingStartTimeMs
                        if (stutterMs > 0) metrics.recordStutter(stutterMs)
                        updateState(PlayState.PLAYING)
                        // The progress chain stopped itself while buffering, so it is started again.
                        startProgressUpdates()
                        tracer.log("buffering_end", "duration=${stutterMs}ms")
                    }
                    // 映像描画開始（初回フレーム）
                    IjkBridge.IJK_INFO_FIRST_FRAME -> {
                        // Measured from the start of the play call, so prepare time is included.
                        val firstFrameLatency = SystemClock.elapsedRealtime() - playStartTimeMs
                        metrics.recordFirstFrame(firstFrameLatency)
                        tracer.log("first_frame", "elapsed=${firstFrameLatency}ms")
                        listeners.forEach { it.onFirstFrameRendered() }
                    }
                }
            }
        }

        // Buffer percentage and video size are forwarded to listeners on the main thread without
        // changing the state.
        bridge.setOnBufferingUpdateListener { percent ->
            mainHandler.post { listeners.forEach { it.onBuffering(percent) } }
        }

        bridge.setOnVideoSizeChangedListener { width, height ->
            mainHandler.post { listeners.forEach { it.onVideoSizeChanged(width, height) } }
        }
    }

    /**
     * The code mode is set to SOFTWARE first, so any later resetBridge also builds a software
     * bridge.
     */
    private fun fallbackToSoftwareDecode() {
        stopProgressUpdates()
        currentCodecMode = IjkBridge.CodecMode.SOFTWARE
        // The current bridge is rebuilt in place with the same headers, so the listeners are
        // attached again next.
        bridge.recreateWithSoftwareDecode(currentOption.headers)
        setupListeners()
        boundSurfaceView?.setOnSurfaceAvailable { surface ->
            bridge.setSurface(surface)
        }
        updateState(PlayState.PREPARING)
        // The same URL is prepared again from the start.
        bridge.setDataSource(currentUrl)
        bridge.prepareAsync()
    }

    /**
     * The current option and code mode are kept; only the URL and the fallback flag change.
     */
    private fun replayWithCurrentSettings(url: String) {
        currentUrl = url
        hasTriedSoftwareFallback = false
        resetBridge()
        updateState(PlayState.PREPARING)
        bridge.setDataSource(url)
        bridge.prepareAsync()
    }

    private fun updateState(newState: PlayState) {
        // Repeated states are dropped, so two PLAYING posts in a row notify listeners once.
        if (_state != newState) {
            _state = newState
            listeners.forEach { it.onStateChanged(newState) }
        }
    }

    private fun startProgressUpdates() {
        // Any earlier chain is cancelled so that at most one chain is running.
        stopProgressUpdates()
        progressRunnable = object : Runnable {
            override fun run() {
                // The chain stops by itself once the state leaves PLAYING; in PLAYING it ticks
                // every 500 ms, which is two progress events a second.
                if (_state == PlayState.PLAYING) {
                    val pos = bridge.currentPosition
                    val dur = bridge.duration
                    listeners.forEach { it.onProgress(pos, dur) }
                    mainHandler.postDelayed(this, 500L)
                }
            }
        }
        // The first tick is posted rather than run inline, so it runs after the current
        // main-thread work.
        mainHandler.post(progressRunnable!!)
    }

    private fun stopProgressUpdates() {
        // removeCallbacks drops any pending post of this runnable, including its delayed reposts.
        progressRunnable?.let { mainHandler.removeCallbacks(it) }
        progressRunnable = null
    }

    /**
     * Unlike playInternal, this always replaces the bridge, so the headers in the new option take
     * effect.
     */
    private fun prepareAndPlay(url: String, option: PlayOption, traceTag: String, traceDetail: String = "") {
        currentUrl = url
        currentOption = option
        hasTriedSoftwareFallback = false
        playStartTimeMs = SystemClock.elapsedRealtime()
        metrics.reset()
        tracer.startSession(url)
        tracer.log(traceTag, traceDetail)
        resetBridge()
        updateState(PlayState.PREPARING)
        bridge.setDataSource(url)
        bridge.prepareAsync()
    }

    private fun playOwnSource(url: String, option: PlayOption) {
        // The detected capability is used only in the trace detail.
        val capability = DeviceCapabilityDetector.detect(context)
        // The mode goes back to AUTO even if init forced SOFTWARE.
        currentCodecMode = IjkBridge.CodecMode.AUTO
        prepareAndPlay(url.replace("zqmf://", "garlenex://"), option,
            "play_own_source", "codec=${capability.preferredCodec()}")
    }

    private fun playThirdPartyHls(url: String, option: PlayOption) {
        prepareAndPlay(url, option, "play_hls", "headers=${option.headers.keys}")
    }

    private fun playDirect(url: String, option: PlayOption) {
        prepareAndPlay(url, option, "play_direct")
    }

    private fun probeAndPlay(url: String, option: PlayOption) {
        tracer.log("probe_and_play", "trying HLS first")
        // Only an exception thrown while setting up the HLS attempt leads to playDirect; errors
        // the bridge reports later arrive through the error listener.
        try {
            playThirdPartyHls(url, option)
        } catch (e: Exception) {
            tracer.log("probe_fallback", "HLS failed, trying direct: ${e.message}")
            playDirect(url, option)
        }
    }

    private fun describeError(what: Int, extra: Int): String {
        // Known codes map to labels and any other code gets the generic label.
        val whatDesc = when (what) {
            -10000 -> "フォーマット未対応"
            -38 -> "不正な状態"
            1 -> "不明なエラー"
            100 -> "サーバーエラー"
            200 -> "無効なデータ"
            700 -> "接続タイムアウト"
            701 -> "ストリーム読込エラー"
            800 -> "準備エラー"
            900 -> "デコードエラー"
            else -> "エラー"
        }
        // For example, what=900 and extra=-1 give "デコードエラー (code=900, detail=-1)".
        return "$whatDesc (code=$what, detail=$extra)"
    }
}
