/*
 * Resolves an M3U8 URL down to a media playlist by fetching each level with the supplied fetcher
 * and following master playlists recursively through their highest-bandwidth variant. Recursion
 * depth is capped by maxDepth, and the result reports the segments, key and depth where they were
 * found.
 */
package com.garlenex.player.compat

class NestedM3U8Parser(
    private val maxDepth: Int = 5,
    private val fetcher: (String) -> String
) {
    data class ParseResult(
        val segments: List<M3U8Segment>,
        val encryptionKey: EncryptionKey? = null,
        val depth: Int = 0
    )

    fun parse(url: String, depth: Int = 0): ParseResult {
        /**
         * Depths 0 through maxDepth are allowed, so the default of 5 permits five nested hops
         * before the sixth throws.
         */
        if (depth > maxDepth) throw NestedTooDeepException()
        val content = fetcher(url)
        val playlist = M3U8Parser.parse(content, url)

        return when {
            // Master playlists are followed through the variant with the highest bandwidth
            playlist.isMaster && playlist.variants.isNotEmpty() -> {
                val best = playlist.variants.maxByOrNull { it.bandwidth }
                    ?: return ParseResult(emptyList(), depth = depth)
                parse(best.url, depth + 1)
            }
            playlist.segments.isNotEmpty() -> {
                // The depth reported is the level of the media playlist that held the segments.
                ParseResult(playlist.segments, playlist.encryptionKey, depth = depth)
            }
            else -> ParseResult(emptyList(), depth = depth)
        }
    }
}
