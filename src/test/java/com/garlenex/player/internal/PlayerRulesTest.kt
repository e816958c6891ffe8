/*
 * Covers the player's internal rules, one helper per test: segment failure handling, low-end
 * device tiers, cached hardware decode checks, the network monitor over Robolectric's
 * ConnectivityManager shadow, and PreloadManager downloads against local HTTP servers. Preloads
 * run in the background, so those tests poll with waitUntil before reading task states, cache
 * files or the directory.
 */
package com.garlenex.player.internal

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.garlenex.player.MediaServer
import com.garlenex.player.PlaySource
import com.garlenex.player.waitUntil
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!

    @Test fun `segment retries, then source switch, then skips until abort`() {
        val source = PlaySource(listOf("u1", "u2"))
        val retry = SegmentRetryManager(maxRetries = 1, maxConsecutiveSkips = 2).apply { bindSource(source) }
        // With maxRetries 1 and two URLs there is one retry on u1, then a switch to u2 and one
        // retry there. Next comes a skip, since no source is left, and the following failure
        // aborts.
        val actions = List(5) { retry.onSegmentFailed(0) }
        assertEquals(listOf("RETRY", "SWITCH_SOURCE", "RETRY", "SKIP", "ABORT"), actions.map { it.name })
        assertEquals("u2", source.currentUrl)
        // A success clears the retry count, so the next failure retries again. The source stays on
        // u2, so the failure after that skips.
        retry.onSegmentSuccess(0)
        assertEquals(SegmentRetryManager.Action.RETRY, retry.onSegmentFailed(0))
        assertEquals(SegmentRetryManager.Action.SKIP, retry.onSegmentFailed(0))
        // reset also returns the bound source to its first URL.
        retry.reset()
        assertEquals("u1", source.currentUrl)
    }

    @Test fun `low-end tiers by memory and cores`() {
        // Each pair is a memory value and a core count. Two cores give the 10 s tier even with
        // 8192 of memory. With four cores the tiers break at 2048 and 3072, and each boundary
        // value already belongs to the higher tier.
        val tiers = listOf(2047L to 8, 8192L to 2, 2048L to 4, 3071L to 4, 3072L to 4)
            .map { (memory, cores) -> LowEndDeviceProtector.evaluate(memory, cores).maxBufferMs }
        assertEquals(listOf(10_000, 10_000, 20_000, 20_000, 30_000), tiers)
    }

    @Test fun `hardware decode verification is cached for seven days`() {
        // Here verify reports false for AVC, so caching is checked on its own through cacheResult.
        assertFalse(HardwareDecodeVerifier.verify("video/avc"))
        assertNull(HardwareDecodeVerifier.cachedResult(app, "video/avc"))
        HardwareDecodeVerifier.cacheResult(app, "video/avc", true)
        assertEquals(true, HardwareDecodeVerifier.cachedResult(app, "video/avc"))
        // The result is stored in these preferences under the MIME type with the slash turned into
        // an underscore, next to a separate _ts timestamp.
        val prefs = app.getSharedPreferences("garlenex_hw_verify", 0)
        // 604_800_001 ms is seven days (604_800_000) plus one, just past the limit. The lookup
        // must treat the entry as expired and also delete the stored result.
        prefs.edit().putLong("hw_verify_video_avc_ts", System.currentTimeMillis() - 604_800_001L).commit()
        assertNull(HardwareDecodeVerifier.cachedResult(app, "video/avc"))
        assertFalse(prefs.contains("hw_verify_video_avc"))
    }

    @Test fun `network monitor reports type and changes on the main thread until stopped`() {
        val monitor = NetworkMonitor(app)
        // With the shadow's default active network the type reads CELLULAR. Adding a Wi-Fi
        // transport to that network switches it to WIFI.
        assertEquals(NetworkType.CELLULAR, monitor.networkType())
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        assertEquals(NetworkType.WIFI, monitor.networkType())

        val events = mutableListOf<String>()
        monitor.start(onLost = { events += "lost" }, onAvailable = { events += "available" })
        // start registers exactly one callback with ConnectivityManager.
        val callback = shadowOf(cm).networkCallbacks.single()
        callback.onLost(cm.activeNetwork!!)
        // Events are delivered through the main looper, so lost appears only after idling.
        assertTrue(events.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        callback.onAvailable(cm.activeNetwork!!)
        // available fires just before stop, but it must not reach the listener once stop has run.
        monitor.stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("lost"), events)
        // stop also unregisters the callback.
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        // With no active network info the type is NONE.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(NetworkType.NONE, monitor.networkType())
    }

    @Test fun `preload downloads with progress, evicts past the cache size and cancels`() {
        val dir = File(app.cacheDir, "preload")
        // Two 700 KiB bodies together exceed the 1 MB cache, which forces an eviction once b
        // completes.
        val body = "x".repeat(700 * 1024)
        MediaServer(mapOf("/a.ts" to body, "/b.ts" to body)).use { server ->
            val preload = PreloadManager(dir, maxCacheSizeMb = 1)
            val progress = CopyOnWriteArrayList<Long>()
            preload.progressListener = object : PreloadManager.ProgressListener {
                override fun onProgress(url: String, bytesDownloaded: Long, totalBytes: Long) {
                    // Only events that carry the known total are kept, so the last kept value can
                    // be compared with the full length.
                    if (totalBytes == body.length.toLong()) progress += bytesDownloaded
                }
            }
            val a = preload.preload(server.url("/a.ts"))
            // A second request for a URL already in flight returns the same task object.
            assertSame(a, preload.preload(server.url("/a.ts")))
            waitUntil { a.state == PreloadManager.PreloadState.COMPLETED }
            assertEquals(body.length.toLong(), progress.last())
            assertEquals(body, preload.getCachedFile(server.url("/a.ts"))!!.readText())
            // A stray cache file dated at epoch 0 is the oldest entry. It must be evicted along
            // with a, since only b's file is left afterwards.
            File(dir, "preload_old.ts").apply { writeText("old") }.setLastModified(0)

            val b = preload.preload(server.url("/b.ts"))
            waitUntil { b.state == PreloadManager.PreloadState.COMPLETED }
            assertNull(preload.getCachedFile(server.url("/a.ts")))
            assertEquals(listOf(preload.getCachedFile(server.url("/b.ts"))), dir.listFiles()!!.toList())
            preload.preload(server.url("/a.ts"))   // an evicted URL downloads again
            waitUntil { preload.getCachedFile(server.url("/a.ts")) != null }

            // A path the server was not given ends as FAILED.
            val missing = preload.preload(server.url("/missing.ts"))
            waitUntil { missing.state == PreloadManager.PreloadState.FAILED }
            preload.clearCache()
            // clearCache removes every file in the directory, not only the ones it downloaded.
            assertEquals(0, dir.listFiles()!!.size)
            preload.shutdown()
        }
    }

    @Test fun `a stalled preload is cancelled, or times out from its start leaving no partial file`() {
        val stall = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Paths starting with /late wait 1.3 s and then send a complete 10-byte body. Other
            // paths promise 100000 bytes, send 10 and hold the connection for 3 s, so their
            // downloads stall.
            createContext("/") { exchange ->
                val late = exchange.requestURI.path.startsWith("/late")
                if (late) Thread.sleep(1_300)
                exchange.sendResponseHeaders(200, if (late) 10 else 100_000)
                exchange.responseBody.write(ByteArray(10))
                exchange.responseBody.flush()
                if (!late) Thread.sleep(3_000)
                exchange.close()
            }
            // A cached thread pool lets stalled exchanges run side by side instead of queueing
            // behind one handler thread.
            executor = Executors.newCachedThreadPool()
            start()
        }
        val dir = File(app.cacheDir, "stalled")
        val preload = PreloadManager(dir, downloadTimeoutSeconds = 1)
        val base = "http://127.0.0.1:${stall.address.port}"
        val timedOut = preload.preload("$base/slow.ts")
        val cancelled = preload.preload("$base/other.ts")
        waitUntil { cancelled.state == PreloadManager.PreloadState.LOADING }
        // Both downloads are running at once before the cancel.
        assertEquals(2, preload.activeTasks)
        preload.cancel("$base/other.ts")
        // cancel marks the task CANCELLED before it returns, not on a later poll.
        assertEquals(PreloadManager.PreloadState.CANCELLED, cancelled.state)
        // slow.ts stalls past the 1 s timeout and is expected to end CANCELLED, with its partial
        // file, named from the URL's hash in hex, removed.
        waitUntil { timedOut.state == PreloadManager.PreloadState.CANCELLED }
        assertFalse(File(dir, "preload_${"$base/slow.ts".hashCode().toString(16)}.ts").exists())
        assertNotSame(timedOut, preload.preload("$base/slow.ts"))   // a timed-out URL can be preloaded again
        preload.preload("$base/third.ts")
        preload.cancelAll()
        // cancelAll leaves no active task, including the new slow.ts attempt and third.ts.
        assertEquals(0, preload.activeTasks)
        preload.shutdown()

        // With one slot, late2 waits about 1.3 s for late1 and then needs 1.3 s itself, 2.6 s in
        // all. That is more than 2 s, which is why completion shows the timeout counting per
        // download.
        val single = PreloadManager(File(app.cacheDir, "queued"), maxConcurrent = 1, downloadTimeoutSeconds = 2)
        single.preload("$base/late1.ts")
        val queued = single.preload("$base/late2.ts")   // waits 1.3 s for the first; its 2 s count from its own start
        waitUntil(10_000) { queued.state == PreloadManager.PreloadState.COMPLETED }
        single.shutdown()
        stall.stop(0)
    }
}
