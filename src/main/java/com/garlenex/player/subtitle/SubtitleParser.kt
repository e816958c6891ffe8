package com.garlenex.player.subtitle

/**
 * Parses SRT, ASS, and WebVTT subtitle formats into normalized [SubtitleCue] list.
 */
object SubtitleParser {

    /**
     * Parse SRT (SubRip) subtitle content.
     * Format:
     * ```
     * 1
     * 00:00:01,000 --> 00:00:03,000
     * Subtitle text here
     * ```
     */
    fun parseSrt(content: String): List<SubtitleCue> {
        if (content.isBlank()) return emptyList()

        val cues = mutableListOf<SubtitleCue>()
        // Blocks are separated by one or more blank lines, with LF or CRLF line endings. Each block
        // becomes at most one cue.
        val blocks = content.trim().split(Regex("(\r?\n){2,}"))

        for (block in blocks) {
            val lines = block.trim().lines()
            if (lines.size < 2) continue

            // Find the timestamp line (contains -->)
            val timeLineIdx = lines.indexOfFirst { it.contains("-->") }
            // Locating "-->" tolerates a missing or extra index line before the timestamp.
            if (timeLineIdx < 0) continue

            val times = lines[timeLineIdx].split("-->").map { it.trim() }
            if (times.size != 2) continue

            // A block with an unparseable time is skipped rather than failing the whole file.
            val startMs = parseSrtTime(times[0]) ?: continue
            val endMs = parseSrtTime(times[1]) ?: continue
            val text = lines.drop(timeLineIdx + 1).joinToString("\n").trim()
            if (text.isNotEmpty()) {
                cues.add(SubtitleCue(startMs, endMs, text))
            }
        }

        return cues
    }

    /**
     * Parse WebVTT subtitle content.
     * Similar to SRT but with "WEBVTT" header and optional cue identifiers.
     */
    fun parseWebVtt(content: String): List<SubtitleCue> {
        if (content.isBlank()) return emptyList()

        // Strip WEBVTT header/metadata
        val stripped = content.replace(Regex("^WEBVTT[^\n]*\n*"), "")
        // Convert WebVTT [.] separator to SRT [,] on timestamp lines for unified parsing
        // Cue settings after the end time are dropped, and a time without hours gets "00:".
        val normalized = stripped.split("\n").joinToString("\n") { line ->
            if (line.contains("-->")) {
                line.trim().split(Regex("\\s+")).take(3)
                    .joinToString(" ") { if (it.count { c -> c == ':' } == 1) "00:$it" else it }
                    .replace('.', ',')
            } else line
        }
        // After the header is stripped and the dots replaced, "00:00:01.500 --> 00:00:03.000"
        // becomes SRT-style "00:00:01,500 --> 00:00:03,000"; "01:01.500" becomes "00:01:01,500".
        return parseSrt(normalized)
    }

    /**
     * Parse ASS/SSA (Advanced SubStation Alpha) subtitle content.
     * Parses Dialogue lines from the [Events] section.
     */
    fun parseAss(content: String): List<SubtitleCue> {
        if (content.isBlank()) return emptyList()

        val cues = mutableListOf<SubtitleCue>()
        val lines = content.lines()
        var inEvents = false
        // 9 is Text's position in the standard Format order: Layer, Start, End, Style, Name,
        // MarginL, MarginR, MarginV, Effect, Text.
        var textFieldIndex = 9 // Default Text field index

        for (line in lines) {
            val trimmed = line.trim()
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                // Any section header resets the flag, so Dialogue lines outside [Events] are
                // ignored.
                inEvents = trimmed.equals("[Events]", ignoreCase = true)
                continue
            }
            if (!inEvents) continue

            // Parse Format line to determine field indices
            if (trimmed.startsWith("Format:", ignoreCase = true)) {
                val fields = trimmed.substringAfter(":").split(",").map { it.trim() }
                textFieldIndex = fields.indexOf("Text").let { if (it >= 0) it else 9 }
                continue
            }

            if (!trimmed.startsWith("Dialogue:", ignoreCase = true)) continue

            val afterTag = trimmed.substringAfter(":")
            // The limit keeps commas inside the text field, e.g. "Hello, world" stays whole.
            val parts = afterTag.split(",", limit = textFieldIndex + 1).map { it.trim() }
            if (parts.size < textFieldIndex + 1) continue

            // Start and End are read from fixed positions 1 and 2, whatever the Format line says.
            val startMs = parseAssTime(parts[1]) ?: continue
            val endMs = parseAssTime(parts[2]) ?: continue
            // Override tags in braces are removed, and both \N and \n become line breaks.
            val text = parts[textFieldIndex]
                .replace(Regex("\\{[^}]*\\}"), "")
                .replace("\\N", "\n")
                .replace("\\n", "\n")
                .trim()

            if (text.isNotEmpty()) {
                cues.add(SubtitleCue(startMs, endMs, text))
            }
        }

        return cues
    }

    /**
     * Get the subtitle cue active at the given playback time.
     * Uses binary search.
     * Precondition: cues must be sorted by startMs and non-overlapping.
     */
    fun getCueAt(cues: List<SubtitleCue>, timeMs: Long): SubtitleCue? {
        if (cues.isEmpty()) return null
        var lo = 0
        var hi = cues.size - 1
        while (lo <= hi) {
            val mid = (lo + hi) / 2
            val cue = cues[mid]
            when {
                timeMs < cue.startMs -> hi = mid - 1
                // endMs is inclusive, so a cue is still returned at exactly its end time.
                timeMs > cue.endMs -> lo = mid + 1
                else -> return cue
            }
        }
        return null
    }

    private fun parseSrtTime(time: String): Long? {
        val parts = time.split(":", ",").map { it.trim() }
        if (parts.size != 4) return null
        return try {
            // "01:02:03,450" → 3,600,000 + 120,000 + 3,000 + 450 = 3,723,450 ms.
            parts[0].toLong() * 3600_000 +
                parts[1].toLong() * 60_000 +
                parts[2].toLong() * 1_000 +
                parts[3].toLong()
        } catch (_: NumberFormatException) {
            null
        }
    }

    private fun parseAssTime(time: String): Long? {
        val parts = time.split(":", ".").map { it.trim() }
        if (parts.size != 4) return null
        return try {
            // The last ASS field is centiseconds: "0:00:01.50" → 1,000 + 50×10 = 1,500 ms.
            parts[0].toLong() * 3_600_000 +
                parts[1].toLong() * 60_000 +
                parts[2].toLong() * 1_000 +
                parts[3].toLong() * 10
        } catch (_: NumberFormatException) {
            null
        }
    }
}
