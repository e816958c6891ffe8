/*
 * Supplies what the player tests share. It provides a local HTTP server with fixed routes and two
 * looper helpers, one that holds the clock and one that advances it. It also provides a listener
 * that turns each callback into a string, and reflection helpers that read private fields such as
 * the player's engine.
 */
package com.garlenex.player

import android.os.Looper
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * Two segments of 2.0 and 1.5 seconds, 3.5 s in all, closed by #EXT-X-ENDLIST.
 */
const val PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg0.ts\n#EXTINF:1.5,\nseg1.ts\n#EXT-X-ENDLIST\n"

/** HTTP server on 127.0.0.1 serving fixed bodies by path (404 otherwise), keeping each request. */
class MediaServer(private val routes: Map<String, String>) : AutoCloseable {
    /**
     * Written on the server's handler thread and read by tests, hence a concurrent list.
     */
    val requests = CopyOnWriteArrayList<Pair<String, Headers>>()
    /**
     * Port 0 lets the system pick a free port, and url() reads the one actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.path to exchange.requestHeaders
            val body = routes[exchange.requestURI.path]?.toByteArray()
            // A length of -1 sends no body, which is what a 404 gets.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1L)
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"
    override fun close() = server.stop(0)
}

/** Runs the main looper, with the clock standing, until the condition holds (work on other threads). */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // idle runs only tasks already due, without moving the clock, so timed progress does not
        // advance here.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        // The sleep lets server and player threads get on; once the timeout passes, check throws
        // IllegalStateException.
        Thread.sleep(5)
    }
}

/** Moves the clock on, running what the main looper has due. */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

class RecordingListener : GarlenexPlayerListener {
    val events = CopyOnWriteArrayList<String>()
    // Just the state names, in order of arrival.
    val states get() = events.filter { it.startsWith("state:") }.map { it.removePrefix("state:") }

    override fun onStateChanged(state: PlayState) { events += "state:$state" }
    override fun onProgress(positionMs: Long, durationMs: Long) { events += "progress:$positionMs/$durationMs" }
    override fun onError(what: Int, message: String) { events += "error:$what:$message" }
    override fun onBuffering(percent: Int) { events += "buffering:$percent" }
    override fun onVideoSizeChanged(width: Int, height: Int) { events += "size:${width}x$height" }
    override fun onFirstFrameRendered() { events += "firstFrame" }
    override fun onQualityChanged(quality: String) { events += "quality:$quality" }
    override fun onSourceSwitched(oldUrl: String, newUrl: String) { events += "switch:$oldUrl>$newUrl" }
}

/**
 * Reads a field declared on the object's own class only, not an inherited one.
 */
fun field(owner: Any, name: String): Any? =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

/** The engine stand-in that the player's current IjkBridge holds. */
fun engineOf(player: GarlenexPlayer) = field(field(player, "bridge")!!, "ijkPlayer") as IjkMediaPlayer
