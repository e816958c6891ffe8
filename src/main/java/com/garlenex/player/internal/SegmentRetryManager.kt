package com.garlenex.player.internal

import com.garlenex.player.PlaySource

/**
 * Segment retry manager — handles failed HLS segments within a source.
 *
 * Strategy per segment failure:
 * 1. Retry same segment up to maxRetries times
 * 2. If all retries fail → switch to PlaySource.switchToNext()
 * 3. If all sources exhausted → skip segment, track consecutive skips
 * 4. If too many consecutive skips → abort
 */
class SegmentRetryManager(
    private val maxRetries: Int = 2,
    private val maxConsecutiveSkips: Int = 3,
) {
    enum class Action { RETRY, SWITCH_SOURCE, SKIP, ABORT }

    /**
     * Retry counts keyed by segment index; an entry is removed when its segment succeeds.
     */
    private val retryCountMap = mutableMapOf<Int, Int>()
    private var consecutiveSkips = 0
    private var source: PlaySource? = null

    /**
     * Bind this retry manager to a source for source switching.
     */
    fun bindSource(source: PlaySource) {
        this.source = source
    }

    /**
     * Notify about a failed segment. Returns what action to take.
     */
    fun onSegmentFailed(segmentIndex: Int): Action {
        val retries = retryCountMap.getOrDefault(segmentIndex, 0)

        // Try retrying
        if (retries < maxRetries) {
            retryCountMap[segmentIndex] = retries + 1
            return Action.RETRY
        }

        // Retries exhausted — try source switch
        val canSwitch = source?.switchToNext() ?: false
        if (canSwitch) {
            // A new source gets a fresh retry budget for every segment.
            retryCountMap.clear()
            return Action.SWITCH_SOURCE
        }

        // Sources exhausted — skip
        consecutiveSkips++
        if (consecutiveSkips >= maxConsecutiveSkips) {
            return Action.ABORT
        }

        return Action.SKIP
    }

    /**
     * Notify that a segment played successfully.
     * Resets consecutive skip counter.
     */
    fun onSegmentSuccess(segmentIndex: Int) {
        consecutiveSkips = 0
        retryCountMap.remove(segmentIndex)
    }

    /**
     * Reset all counters and source tracking.
     */
    fun reset() {
        retryCountMap.clear()
        consecutiveSkips = 0
        source?.reset()
    }
}
