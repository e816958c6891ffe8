/*
 * Parses HLS playlist text in one pass over its lines. Tags set pending state: the last
 * #EXT-X-STREAM-INF attributes, the last #EXTINF duration and the latest #EXT-X-KEY. The next URI
 * line consumes that state and becomes a variant or a segment. Every URI is resolved against the
 * playlist URL, and the result counts as a master playlist whenever at least one variant was
 * found.
 */
package com.garlenex.player.compat

import java.net.URI

object M3U8Parser {

    data class Variant(val url: String, val bandwidth: Long)

    data class Playlist(
        val isMaster: Boolean,
        val variants: List<Variant>,
        val segments: List<M3U8Segment>,
        val encryptionKey: EncryptionKey?
    )

    /**
     * Matches NAME=value pairs; a quoted value may hold commas, while an unquoted one ends at the
     * next comma.
     */
    private val attributeRegex = Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)")

    /**
     * A playlist with #EXT-X-STREAM-INF is a master playlist; the URI line after each tag is its
     * variant. Relative URIs are resolved against playlistUrl.
     */
    fun parse(content: String, playlistUrl: String): Playlist {
        val variants = mutableListOf<Variant>()
        val segments = mutableListOf<M3U8Segment>()
        var key: EncryptionKey? = null
        var streamInf: Map<String, String>? = null
        var extInf: Double? = null

        for (raw in content.lines()) {
            val line = raw.trim()
            when {
                line.isEmpty() -> {}
                line.startsWith("#EXT-X-STREAM-INF:") -> streamInf = attributes(line)
                // An unreadable duration becomes 0.0, so the following URI still counts as a
                // segment.
                line.startsWith("#EXTINF:") ->
                    extInf = line.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0
                line.startsWith("#EXT-X-KEY:") -> {
                    val attrs = attributes(line)
                    key = EncryptionKey(
                        method = attrs["METHOD"] ?: "NONE",
                        uri = attrs["URI"]?.let { resolve(playlistUrl, it) },
                        iv = attrs["IV"]
                    )
                }
                // Every other tag, such as #EXTM3U or #EXT-X-ENDLIST, is skipped; this branch must
                // stay after the specific tag branches or it would swallow them.
                line.startsWith("#") -> {}
                // A pending variant tag wins over a pending #EXTINF, and a URI line with neither
                // pending is dropped.
                streamInf != null -> {
                    variants.add(Variant(resolve(playlistUrl, line), streamInf["BANDWIDTH"]?.toLongOrNull() ?: 0L))
                    streamInf = null
                }
                extInf != null -> {
                    // With the test PLAYLIST this adds seg0.ts at 2.0 and seg1.ts at 1.5 seconds,
                    // each resolved next to the playlist.
                    segments.add(M3U8Segment(resolve(playlistUrl, line), extInf))
                    extInf = null
                }
            }
        }
        return Playlist(variants.isNotEmpty(), variants, segments, key)
    }

    private fun attributes(line: String): Map<String, String> =
        attributeRegex.findAll(line.substringAfter(':'))
            .associate { it.groupValues[1] to it.groupValues[2].trim('"') }

    private fun resolve(base: String, ref: String): String =
        try { URI(base).resolve(ref).toString() } catch (_: Exception) { ref }
}
