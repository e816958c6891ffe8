/*
 * Accumulates playback quality counters, each held in its own atomic so that concurrent record
 * calls don't lose increments without any locking. Record calls add to sums and counts, snapshot
 * turns them into a plain Snapshot with averages computed at read time, and reset zeroes the
 * counters so the instance can be reused.
 */
package com.garlenex.player.monitor

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class PlaybackMetrics {
    private val firstFrameTimeMs = AtomicLong(0)
    private val stutterCount = AtomicInteger(0)
    private val totalStutterMs = AtomicLong(0)
    private val totalSegments = AtomicInteger(0)
    private val successSegments = AtomicInteger(0)
    private val totalDownloadSpeedBps = AtomicLong(0)
    private val speedSampleCount = AtomicInteger(0)
    private val sourceSwitchCount = AtomicInteger(0)
    private val p2pHitCount = AtomicInteger(0)
    private val p2pSavedBytes = AtomicLong(0)
    private val totalDrmKeyLatencyMs = AtomicLong(0)
    private val drmKeySampleCount = AtomicInteger(0)
    private val drmKeyFailCount = AtomicInteger(0)

    /**
     * This is kept outside the atomics and reset never changes it, so the last mode that was set
     * survives a reset.
     */
    @Volatile
    var decodeMode: String = "hardware"
    private val decodeFallbackCount = AtomicInteger(0)

    private val noiseBandwidthBytes = AtomicLong(0)

    /**
     * This overwrites rather than accumulates, so only the most recent call is reported.
     */
    fun recordFirstFrame(timeMs: Long) = firstFrameTimeMs.set(timeMs)

    fun recordStutter(durationMs: Long) {
        stutterCount.incrementAndGet()
        totalStutterMs.addAndGet(durationMs)
    }

    /**
     * A failed download raises totalSegments only; its speed is discarded and doesn't count toward
     * the average.
     */
    fun recordSegmentDownload(speedBps: Long, success: Boolean) {
        totalSegments.incrementAndGet()
        if (success) {
            successSegments.incrementAndGet()
            totalDownloadSpeedBps.addAndGet(speedBps)
            speedSampleCount.incrementAndGet()
        }
    }

    fun recordSourceSwitch() {
        sourceSwitchCount.incrementAndGet()
    }

    fun recordP2PHit(savedBytes: Long) {
        p2pHitCount.incrementAndGet()
        p2pSavedBytes.addAndGet(savedBytes)
    }

    /**
     * The latency of a failed fetch is ignored; failures are counted separately and are left out
     * of the average.
     */
    fun recordDrmKeyFetch(latencyMs: Long, success: Boolean) {
        if (success) {
            totalDrmKeyLatencyMs.addAndGet(latencyMs)
            drmKeySampleCount.incrementAndGet()
        } else {
            drmKeyFailCount.incrementAndGet()
        }
    }

    fun recordDecodeFallback() {
        decodeFallbackCount.incrementAndGet()
    }

    fun recordNoiseBandwidth(bytes: Long) {
        noiseBandwidthBytes.addAndGet(bytes)
    }

    /**
     * Each average divides a sum by its sample count using integer division and gives 0 when there
     * are no samples; three speed samples summing to 2,500,000 give 833,333. Fields are read one
     * at a time, so a concurrent record call may appear in some fields and not in others.
     */
    fun snapshot(): Snapshot = Snapshot(
        firstFrameTimeMs = firstFrameTimeMs.get(),
        stutterCount = stutterCount.get(),
        totalStutterMs = totalStutterMs.get(),
        totalSegments = totalSegments.get(),
        successSegments = successSegments.get(),
        avgDownloadSpeedBps = speedSampleCount.get().let { if (it > 0) totalDownloadSpeedBps.get() / it else 0 },
        sourceSwitchCount = sourceSwitchCount.get(),
        p2pHitCount = p2pHitCount.get(),
        p2pSavedBytes = p2pSavedBytes.get(),
        avgDrmKeyLatencyMs = drmKeySampleCount.get().let { if (it > 0) totalDrmKeyLatencyMs.get() / it else 0 },
        drmKeyFailCount = drmKeyFailCount.get(),
        decodeMode = decodeMode,
        decodeFallbackCount = decodeFallbackCount.get(),
        noiseBandwidthBytes = noiseBandwidthBytes.get()
    )

    /**
     * Zeroes every counter, including the sums and counts behind the averages, but leaves
     * decodeMode unchanged.
     */
    fun reset() {
        firstFrameTimeMs.set(0)
        stutterCount.set(0)
        totalStutterMs.set(0)
        totalSegments.set(0)
        successSegments.set(0)
        totalDownloadSpeedBps.set(0)
        speedSampleCount.set(0)
        sourceSwitchCount.set(0)
        p2pHitCount.set(0)
        p2pSavedBytes.set(0)
        totalDrmKeyLatencyMs.set(0)
        drmKeySampleCount.set(0)
        drmKeyFailCount.set(0)
        decodeFallbackCount.set(0)
        noiseBandwidthBytes.set(0)
    }

    /**
     * A plain immutable copy of the counters, whose defaults match a newly constructed
     * PlaybackMetrics.
     */
    data class Snapshot(
        val firstFrameTimeMs: Long = 0,
        val stutterCount: Int = 0,
        val totalStutterMs: Long = 0,
        val totalSegments: Int = 0,
        val successSegments: Int = 0,
        val avgDownloadSpeedBps: Long = 0,
        val sourceSwitchCount: Int = 0,
        val p2pHitCount: Int = 0,
        val p2pSavedBytes: Long = 0,
        val avgDrmKeyLatencyMs: Long = 0,
        val drmKeyFailCount: Int = 0,
        val decodeMode: String = "hardware",
        val decodeFallbackCount: Int = 0,
        val noiseBandwidthBytes: Long = 0
    )
}
