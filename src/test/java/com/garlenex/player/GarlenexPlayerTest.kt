/*
 * Drives GarlenexPlayer end to end under Robolectric against a local MediaServer. Each test
 * creates players through newPlayer, which records them for release and attaches one shared
 * RecordingListener. Tests then pump the main looper with waitUntil or advance and check listener
 * events, state, trace entries, metrics and engine fields read by reflection. ConfigManager is
 * global, so it is reset to defaults before and after every test.
 */
package com.garlenex.player

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.graphics.SurfaceTexture
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.view.Surface
import android.view.SurfaceHolder
import com.garlenex.player.config.ConfigManager
import com.garlenex.player.config.SdkConfig
import com.garlenex.player.internal.BackgroundPlayService
import com.garlenex.player.internal.HardwareDecodeVerifier
import com.garlenex.player.internal.NetworkPolicy
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import tv.danmaku.ijk.media.player.IjkMediaPlayer

@RunWith(RobolectricTestRunner::class)
class GarlenexPlayerTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Both playlist paths serve the two-segment PLAYLIST; any other path, such as /missing.m3u8 or
     * /v.mpd, gets a 404.
     */
    private val server = MediaServer(mapOf("/v.m3u8" to PLAYLIST, "/own.m3u8" to PLAYLIST, "/v.mp4" to "mp4", "/seg.ts" to "segment-bytes"))
    private val players = mutableListOf<GarlenexPlayer>()
    /**
     * One listener is shared by every player of a test, so events from several players land in the
     * same list.
     */
    private val rec = RecordingListener()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)!!

    /**
     * Resetting here and in tearDown keeps a blacklist or other config from one test out of the
     * next.
     */
    @Before fun resetConfig() = ConfigManager.applyConfig(SdkConfig.defaults())

    @After fun tearDown() {
        players.forEach { it.release() }
        server.close()
        ConfigManager.applyConfig(SdkConfig.defaults())
    }

    private fun newPlayer(context: Context = app) =
        GarlenexPlayer(context).also { players += it; it.addListener(rec) }

    /**
     * Returns the player so calls can chain; calling it again on the same player starts a new
     * play.
     */
    private fun playing(player: GarlenexPlayer, url: String = server.url("/v.m3u8")) = player.apply {
        play(url)
        waitUntil { state == PlayState.PLAYING }
    }

    private fun trace(player: GarlenexPlayer) = player.getPlaybackTrace().map { "${it.event} ${it.detail}" }

    @Test fun `creation reads the device and decides the decode mode`() {
        val plain = newPlayer()
        assertEquals(10_000, plain.deviceConstraints.maxBufferMs)   // Robolectric: totalMem 0
        assertTrue(trace(plain).any { it.startsWith("hw_decode_failed") })
        // Creation registers exactly one network callback with ConnectivityManager.
        assertEquals(1, shadowOf(cm).networkCallbacks.size)

        // A cached positive result for video/avc makes the next player log its hardware decode as
        // verified instead of failed.
        HardwareDecodeVerifier.cacheResult(app, "video/avc", true)
        assertTrue(trace(newPlayer()).any { it.startsWith("hw_decode_verified") })

        // Blacklisting this device, upper-cased, skips the hardware decode check entirely, so no
        // hw_decode entry is traced.
        ConfigManager.applyConfig(SdkConfig.defaults().copy(deviceBlacklist = listOf(Build.DEVICE.uppercase())))
        val listed = trace(newPlayer())
        assertTrue(listed.any { it.startsWith("device_blacklisted") })
        assertFalse(listed.any { it.startsWith("hw_decode") })
    }

    @Test fun `play goes through PREPARING and PLAYING to COMPLETED`() {
        val player = newPlayer()
        player.play(server.url("/v.m3u8"))
        // The 40 ms that pass before the first frame become firstFrameTimeMs.
        ShadowSystemClock.advanceBy(Duration.ofMillis(40))
        waitUntil { player.state == PlayState.PLAYING }
        advance(1000)
        val progress = rec.events.filter { it.startsWith("progress:") }
        // Progress ticks every 500 ms, and the duration 3500 is the playlist's 2.0 s plus 1.5 s.
        assertEquals(listOf("progress:0/3500", "progress:500/3500", "progress:1000/3500"), progress)
        assertTrue("firstFrame" in rec.events)
        assertEquals(40L, player.getMetricsSnapshot().firstFrameTimeMs)
        // Another 3000 ms runs past the 3500 ms end, so the states finish with COMPLETED.
        advance(3000)
        assertEquals(listOf("PREPARING", "PLAYING", "COMPLETED"), rec.states)
    }

    @Test fun `routed play maps own sources and hands headers to the engine`() {
        val player = newPlayer()
        // The zqmf scheme still reaches the local server as an HTTP request for /own.m3u8 that
        // carries the X-Token header.
        player.play(server.url("/own.m3u8").replace("http://", "zqmf://"), PlayOption(headers = mapOf("X-Token" to "t1")))
        waitUntil { player.state == PlayState.PLAYING }
        val (path, headers) = server.requests.single()
        assertEquals("/own.m3u8" to "t1", path to headers.getFirst("X-Token"))
        assertTrue(trace(player).any { it.startsWith("play_own_source codec=") })
        // The own-source route sets the player-category mediacodec option to 1 on the engine.
        assertEquals(1L, (field(engineOf(player), "options") as Map<*, *>)["${IjkMediaPlayer.OPT_CATEGORY_PLAYER}:mediacodec"])

        // Routing goes by extension: .m3u8 and no extension go to HLS, while .mp4 and .mpd play
        // directly; only the trace tag is checked, not the outcome.
        for ((path2, tag) in listOf("/v.m3u8" to "play_hls", "/v.mp4" to "play_direct", "/v.mpd" to "play_direct", "/v" to "play_hls")) {
            player.play(server.url(path2), PlayOption.DEFAULT)
            assertTrue(path2, trace(player).any { it.startsWith(tag) })
        }
    }

    @Test fun `a PlaySource plays with start position, clamped speed and headers`() {
        val player = newPlayer()
        val source = PlaySource(listOf(server.url("/v.m3u8")))
        player.play(source, PlayOption(startPosition = 1000, playbackSpeed = 9f, headers = mapOf("X-Token" to "first")))
        waitUntil { player.state == PlayState.BUFFERING }   // the start position is sought after prepare
        assertEquals("first", server.requests.last().second.getFirst("X-Token"))
        assertEquals(1000L, player.currentPosition)
        // 100 ms at 3x gives 300 ms of media: 1000 + 300 = 1300.
        advance(100)
        assertEquals(1300L, player.currentPosition)   // clamped to 3.0

        // Replaying the same source with fresh options starts at 0 and plays at 2x, so 500 ms
        // gives 1000, and the new header replaces the old one.
        player.play(source, PlayOption(playbackSpeed = 2f, headers = mapOf("X-Token" to "t2")))
        waitUntil { player.state == PlayState.PLAYING }
        advance(500)
        assertEquals(1000L, player.currentPosition)
        assertEquals("t2", server.requests.last().second.getFirst("X-Token"))
    }

    @Test fun `failover plays the source's next URL once the retry manager switches`() {
        val player = newPlayer()
        val bad = server.url("/missing.m3u8")
        val good = server.url("/v.m3u8")
        val source = PlaySource(listOf(bad, good))
        // The bad URL answers 404 and ends in ERROR; within three plays the source moves to the
        // good URL, which reaches PLAYING.
        repeat(3) {
            player.play(source)
            waitUntil { player.state == PlayState.ERROR || player.state == PlayState.PLAYING }
        }
        assertEquals(PlayState.PLAYING, player.state)
        assertTrue("switch:$bad>$good" in rec.events)
        assertEquals(good, server.requests.last().first.let(server::url))
        assertEquals(1, player.getMetricsSnapshot().sourceSwitchCount)
    }

    @Test fun `controls act only from the states they belong to`() {
        val player = playing(newPlayer())
        // resume while already PLAYING and the second pause are both ignored, as the recorded
        // states show.
        player.resume()
        player.pause()
        player.pause()
        val held = player.currentPosition
        advance(1000)
        assertEquals(held, player.currentPosition)
        player.resume()
        player.seekTo(2000)
        assertEquals(2000L, player.currentPosition)
        player.setSpeed(0.1f)
        // 200 ms at half speed adds 100 ms: 2000 + 100 = 2100.
        advance(200)
        assertEquals(2100L, player.currentPosition)   // clamped to 0.5
        // release leaves the state IDLE without an IDLE event, so the state list ends with
        // PLAYING; the seekTo shows up there as BUFFERING then PLAYING.
        player.release()
        assertEquals(PlayState.IDLE, player.state)
        assertEquals(listOf("PREPARING", "PLAYING", "PAUSED", "PLAYING", "BUFFERING", "PLAYING"), rec.states)
    }

    @Test fun `an engine error falls back once to software decode, then ends in ERROR`() {
        val player = newPlayer()
        // A blank URL fails at once with code -1 and no state change.
        player.play(" ")
        assertEquals(listOf("error:-1:URL is empty"), rec.events)

        HardwareDecodeVerifier.cacheResult(app, "video/avc", true)
        val hardware = newPlayer()
        // Nothing serves port 1, so the engine fails; the player retries once with software
        // decoding before settling in ERROR.
        hardware.play("http://127.0.0.1:1/unreachable.m3u8")
        waitUntil { hardware.state == PlayState.ERROR }
        // Only the last event is checked, because the shared listener also holds the first
        // player's error.
        assertEquals("error:1:不明なエラー (code=1, detail=-1004)", rec.events.last())
        val metrics = hardware.getMetricsSnapshot()
        assertEquals(1 to "software", metrics.decodeFallbackCount to metrics.decodeMode)
    }

    @Test fun `engine buffering, buffer level and video size reach the listener`() {
        val player = playing(newPlayer())
        // The engine's buffering percentage arrives through onBuffering during the start.
        assertTrue("buffering:100" in rec.events)
        advance(450)   // the next progress tick falls within the buffering
        player.seekTo(1000)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The seek puts the player in BUFFERING until the next 100 ms pass.
        assertEquals(PlayState.BUFFERING, player.state)
        advance(100)
        assertEquals(PlayState.PLAYING, player.state)
        val ticks = rec.events.count { it.startsWith("progress:") }
        advance(500)
        assertTrue(rec.events.count { it.startsWith("progress:") } > ticks)   // progress goes on after buffering
        val metrics = player.getMetricsSnapshot()
        // The single seek stall counts as one stutter lasting the 100 ms spent buffering.
        assertEquals(1 to 100L, metrics.stutterCount to metrics.totalStutterMs)

        // The engine's stored size listener is called by reflection, and the event reaches the
        // listener only after the main looper runs.
        val engine = engineOf(player)
        (field(engine, "onVideoSizeChanged") as IjkMediaPlayer.OnVideoSizeChangedListener)
            .onVideoSizeChanged(engine, 1280, 720, 1, 1)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue("size:1280x720" in rec.events)
    }

    @Test fun `preload downloads into the cache, counting segments by network type`() {
        val player = newPlayer()
        // On the default cellular network the preload fetches one segment; the download runs off
        // the main thread and lands in cacheDir/garlenex_preload.
        player.preload(server.url("/seg.ts"), 3)
        assertTrue(trace(player).last().contains("segments=1, network=CELLULAR"))
        val dir = File(app.cacheDir, "garlenex_preload")
        waitUntil { dir.listFiles()?.any { it.readText() == "segment-bytes" } == true }

        // Marking the active network as Wi-Fi raises the count to 5 for the same call.
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        player.preload(server.url("/seg.ts"), 3)
        assertTrue(trace(player).last().contains("segments=5, network=WIFI"))
    }

    @Test fun `switchQuality reports the new quality`() {
        newPlayer().switchQuality("720p")
        assertEquals(listOf("quality:720p"), rec.events)
    }

    @Test fun `AUTO_PAUSE pauses on network loss and resumes when it is back`() {
        val player = playing(newPlayer())
        player.networkPolicy = NetworkPolicy.AUTO_PAUSE
        // The callback registered at creation is driven by hand, and its effects reach the player
        // through the main looper.
        val callback = shadowOf(cm).networkCallbacks.single()
        callback.onLost(cm.activeNetwork!!)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(PlayState.PAUSED, player.state)
        callback.onAvailable(cm.activeNetwork!!)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(PlayState.PLAYING, player.state)
    }

    @Test fun `background play runs a foreground service whose notification drives the player`() {
        val player = playing(newPlayer())
        player.enableBackgroundPlay(true)
        // Enabling background play starts BackgroundPlayService; the test builds that service from
        // the same intent, which has no action, so it posts the foreground notification.
        val started = shadowOf(app).nextStartedService
        assertEquals(BackgroundPlayService::class.java.name, started.component!!.className)
        val controller = Robolectric.buildService(BackgroundPlayService::class.java, started).create().startCommand(0, 1)
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        fun send(intent: PendingIntent) =
            service.onStartCommand(shadowOf(intent).savedIntent, 0, 2).also { shadowOf(android.os.Looper.getMainLooper()).idle() }

        // Action 0 toggles play and pause, the delete intent pauses, and action 1 stops the
        // service and returns the player to IDLE.
        send(notification.actions[0].actionIntent)
        assertEquals(PlayState.PAUSED, player.state)
        send(notification.actions[0].actionIntent)
        assertEquals(PlayState.PLAYING, player.state)
        send(notification.deleteIntent)
        assertEquals(PlayState.PAUSED, player.state)
        send(notification.actions[1].actionIntent)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(PlayState.IDLE, player.state)

        player.enableBackgroundPlay(false)
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
    }

    @Test fun `trace and device info describe the session, anew for each play`() {
        // After two plays on one player the trace holds each of these events once, so the trace
        // restarts with every play.
        val player = playing(playing(newPlayer()))
        val events = player.getPlaybackTrace().map { it.event }
        assertEquals(listOf("session_start", "prepared", "first_frame"), events.filter { it in setOf("session_start", "prepared", "first_frame") })
        assertTrue(player.getPlaybackTraceJson().startsWith("[{\"ts\":"))
        assertTrue(player.getPlaybackTraceJson().contains("\"event\":\"session_start\",\"detail\":\"url=${server.url("/v.m3u8")}\""))
        val info = player.getDeviceInfo()
        assertEquals("CELLULAR" to Build.VERSION.SDK_INT, info.networkType to info.osVersion)
    }

    @Test fun `the bound view's surface reaches each engine the player uses`() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = GarlenexSurfaceView(activity)
        val player = newPlayer(activity)
        player.bindView(view)
        val surface = Surface(SurfaceTexture(false))
        // The proxy SurfaceHolder answers getSurface with the test surface and returns null for
        // every other method.
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, _ ->
            if (method.name == "getSurface") surface else null
        } as SurfaceHolder
        view.surfaceCreated(holder)
        // Binding the view passes its surface to the engine before any play.
        assertSame(surface, field(engineOf(player), "surface"))

        playing(player)
        val first = engineOf(player)
        playing(player)
        // Each play builds a new engine, and the bound surface is handed to that engine as well.
        assertFalse(first === engineOf(player))
        assertSame(surface, field(engineOf(player), "surface"))
    }
}
