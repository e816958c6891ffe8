package com.garlenex.player.subtitle

/**
 * Subtitle synchronization engine.
 *
 * Built-in subtitles from segments are merged into the timeline
 * in start-time order.
 */
class SubtitleManager(
    /**
     * Lambda to fetch subtitle content from a URL.
     */
    private val fetcher: (String) -> String,
) {
    private var cues: List<SubtitleCue> = emptyList()
    var isVisible: Boolean = true

    /**
     * Load sidecar subtitle file from URL.
     */
    fun loadSidecar(url: String, format: SubtitleFormat) {
        val content = fetcher(url)
        // Replaces every cue, including merged segment cues. If fetching or parsing throws, the
        // previous cues are left unchanged.
        cues = when (format) {
            SubtitleFormat.SRT -> SubtitleParser.parseSrt(content)
            SubtitleFormat.WEBVTT -> SubtitleParser.parseWebVtt(content)
            SubtitleFormat.ASS -> SubtitleParser.parseAss(content)
        }
    }

    /**
     * Merge segment subtitle cues into the timeline, sorted by start time.
     */
    fun appendSegmentCues(segmentCues: List<SubtitleCue>) {
        // sortedBy is stable, so cues with equal start times keep existing cues ahead of the newly
        // appended ones.
        cues = (cues + segmentCues).sortedBy { it.startMs }
    }

    /**
     * Get the active subtitle cue at the given playback time.
     * Returns null if subtitles are hidden or no cue at this time.
     */
    fun getCueAt(timeMs: Long): SubtitleCue? {
        // Hiding only suppresses lookups. Cues are kept, so showing them again needs no reload.
        if (!isVisible) return null
        return SubtitleParser.getCueAt(cues, timeMs)
    }

    /**
     * Clear all loaded subtitles.
     */
    fun clear() {
        cues = emptyList()
    }
}
