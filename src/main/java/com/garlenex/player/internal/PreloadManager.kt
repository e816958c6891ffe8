package com.garlenex.player.internal

import java.io.File
import java.io.FileOutputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Preload manager — downloads media files into a local cache in advance.
 *
 * Features:
 * - Configurable cache size and max concurrent downloads
 * - Connection timeout (10s) and read timeout (15s) on preload connections
 * - Progress callback interface
 * - Configurable download timeout (default 30s)
 * - Partial file cleanup on timeout
 */
class PreloadManager(
    private val cacheDir: File,
    private val maxCacheSizeMb: Int = 100,
    private val maxConcurrent: Int = 2,
    private val downloadTimeoutSeconds: Long = 30,
) {
    /**
     * Pool size caps how many downloads run at once; further preload calls queue until a thread
     * frees up.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(maxConcurrent)
    private val timeoutScheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val tasks = ConcurrentHashMap<String, PreloadTask>()
    private val futures = ConcurrentHashMap<String, Future<*>>()
    private val timeoutFutures = ConcurrentHashMap<String, ScheduledFuture<*>>()
    private val cache = ConcurrentHashMap<String, File>() // url -> cached file

    data class PreloadTask(
        val url: String,
        val segmentCount: Int,
        @Volatile var state: PreloadState = PreloadState.PENDING,
        @Volatile var loadedSegments: Int = 0,
        @Volatile var bytesDownloaded: Long = 0L,
        @Volatile var totalBytes: Long = -1L,
    )

    enum class PreloadState { PENDING, LOADING, COMPLETED, CANCELLED, FAILED }

    /**
     * Progress callback interface for preload operations.
     */
    interface ProgressListener {
        fun onProgress(url: String, bytesDownloaded: Long, totalBytes: Long)
    }

    var progressListener: ProgressListener? = null

    /**
     * Start preloading the file at the given URL.
     * Returns a PreloadTask that can be monitored.
     */
    fun preload(url: String, segmentCount: Int = 3): PreloadTask {
        // Created here as well as in downloadToCache, because the timeout cleanup below builds a
        // path in this directory.
        if (!cacheDir.exists()) cacheDir.mkdirs()

        // Check if already cached or in progress
        val existing = tasks[url]
        // A FAILED or CANCELLED (timed-out) task is replaced by a fresh one and downloaded again;
        // in any other state the existing task is returned and nothing new is started.
        if (existing != null && existing.state != PreloadState.FAILED &&
            existing.state != PreloadState.CANCELLED) {
            return existing
        }

        val task = PreloadTask(url = url, segmentCount = segmentCount)
        tasks[url] = task

        lateinit var future: Future<*>
        future = executor.submit {
            // The task can be marked CANCELLED while still queued, so the worker exits without
            // opening a connection.
            if (task.state == PreloadState.CANCELLED) return@submit
            try {
                task.state = PreloadState.LOADING

                // Schedule timeout; it counts from here, when the download starts, so time spent
                // queued behind other downloads does not count.
                val timeoutFuture = timeoutScheduler.schedule({
                    // Only unfinished tasks are timed out; COMPLETED or FAILED tasks are left alone.
                    if (task.state == PreloadState.LOADING || task.state == PreloadState.PENDING) {
                        task.state = PreloadState.CANCELLED
                        future.cancel(true)
                        futures.remove(url)
                        // Clean up partial file
                        val hash = url.hashCode().toString(16)
                        val ext = url.substringAfterLast('.').substringBefore('?').take(4)
                        val partialFile = File(cacheDir, "preload_$hash.$ext")
                        // Deletes only when the URL never reached the cache map, so a completed
                        // file is kept.
                        if (partialFile.exists() && cache[url] == null) {
                            partialFile.delete()
                        }
                    }
                }, downloadTimeoutSeconds, TimeUnit.SECONDS)
                timeoutFutures[url] = timeoutFuture

                // Download the file
                downloadToCache(url, task)
                task.loadedSegments = 1

                task.state = PreloadState.COMPLETED
            } catch (e: InterruptedException) {
                if (task.state != PreloadState.CANCELLED) task.state = PreloadState.CANCELLED
            } catch (e: InterruptedIOException) {
                // SocketTimeoutException is an InterruptedIOException, so a read timeout also ends
                // up CANCELLED here, not FAILED.
                if (task.state != PreloadState.CANCELLED) task.state = PreloadState.CANCELLED
            } catch (e: Exception) {
                if (task.state != PreloadState.CANCELLED) task.state = PreloadState.FAILED
            } finally {
                // Stops the pending timeout once the download has ended, so it cannot touch a
                // finished file. A newer task for the same URL keeps its own entries.
                if (tasks[url].let { it == null || it === task }) {
                    timeoutFutures.remove(url)?.cancel(false)
                    futures.remove(url)
                }
            }
        }
        futures[url] = future

        return task
    }

    /**
     * Get cached local file for a URL, null if not cached.
     */
    fun getCachedFile(url: String): File? = cache[url]

    /**
     * Cancel preloading for a URL.
     */
    fun cancel(url: String) {
        tasks[url]?.state = PreloadState.CANCELLED
        tasks.remove(url)
        futures.remove(url)?.cancel(true)
        timeoutFutures.remove(url)?.cancel(false)
    }

    /**
     * Cancel all pending preloads.
     */
    fun cancelAll() {
        // State is set before the futures are cancelled, so a running loop sees CANCELLED at its
        // next read.
        tasks.values.forEach { it.state = PreloadState.CANCELLED }
        tasks.clear()
        futures.values.forEach { it.cancel(true) }
        futures.clear()
        timeoutFutures.values.forEach { it.cancel(false) }
        timeoutFutures.clear()
    }

    /**
     * Delete all cached preload files and forget all tasks.
     */
    fun clearCache() {
        cache.values.forEach { it.delete() }
        cache.clear()
        tasks.clear()
        // Also removes preload_ files on disk that are not in the map.
        cacheDir.listFiles()?.filter { it.name.startsWith("preload_") }?.forEach { it.delete() }
    }

    /**
     * Get number of pending/active preload tasks.
     */
    val activeTasks: Int get() = tasks.values.count {
        it.state == PreloadState.PENDING || it.state == PreloadState.LOADING
    }

    /**
     * Shutdown the preload manager and release resources.
     * Call this when the preload manager is no longer needed.
     */
    fun shutdown() {
        // shutdownNow interrupts running downloads; nothing can be submitted after this.
        timeoutScheduler.shutdownNow()
        executor.shutdownNow()
    }

    // ------------------------------------------------------------------ //
    //  Internal download helper
    // ------------------------------------------------------------------ //

    private fun downloadToCache(url: String, task: PreloadTask) {
        val hash = url.hashCode().toString(16)
        val ext = url.substringAfterLast('.').substringBefore('?').take(4)
        val file = File(cacheDir, "preload_$hash.$ext")

        if (!cacheDir.exists()) cacheDir.mkdirs()

        val conn = URL(url).openConnection() as HttpURLConnection
        // Milliseconds: 10 s to connect, 15 s between reads.
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        try {
            // -1 when the server sends no length; that -1 is passed on to the listener.
            val totalBytes = conn.contentLengthLong
            task.totalBytes = totalBytes

            conn.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8192)
                    var totalRead = 0L
                    while (true) {
                        val bytesRead = input.read(buffer)
                        if (bytesRead == -1) break

                        // Check cancellation between writes
                        if (task.state == PreloadState.CANCELLED || Thread.currentThread().isInterrupted) {
                            throw InterruptedException("Download cancelled")
                        }

                        output.write(buffer, 0, bytesRead)
                        totalRead += bytesRead
                        task.bytesDownloaded = totalRead

                        // Report progress
                        progressListener?.onProgress(url, totalRead, totalBytes)
                    }
                }
            }

            // Registered only after the whole stream is written, so getCachedFile never returns a
            // partial download.
            cache[url] = file
            evictIfNeeded()
        } finally {
            conn.disconnect()
        }
    }

    private fun evictIfNeeded() {
        // Example: 100 MB gives 104,857,600 bytes.
        val maxBytes = maxCacheSizeMb.toLong() * 1024L * 1024L
        val files = cacheDir.listFiles()?.filter { it.name.startsWith("preload_") } ?: return
        // Oldest modification time first, so the least recently written files are evicted first,
        // possibly including the file just downloaded.
        val sortedFiles = files.sortedBy { it.lastModified() }
        var totalSize = sortedFiles.sumOf { it.length() }
        val remaining = sortedFiles.toMutableList()

        while (totalSize > maxBytes && remaining.isNotEmpty()) {
            val oldest = remaining.removeFirst()
            totalSize -= oldest.length()
            // Drops map entries and tasks for the file, so getCachedFile does not return a deleted
            // file and the URL can be preloaded again.
            cache.keys.filter { cache[it] == oldest }.forEach { cache.remove(it); tasks.remove(it) }
            oldest.delete()
        }
    }
}
