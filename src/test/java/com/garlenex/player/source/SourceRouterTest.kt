/*
 * Checks SourceRouter's mapping from URLs to source types, and from own sources to hot or cold
 * resources.
 */
package com.garlenex.player.source

import org.junit.Assert.assertEquals
import org.junit.Test

class SourceRouterTest {

    @Test fun `the protocol comes before the extension, which ignores query, fragment and case`() {
        // A zqmf scheme wins over .mp4. The extension is matched without regard to case after the
        // query and fragment are dropped, so sig=a.mp4 and #t=3 are ignored. A dot in a directory
        // name, or a trailing dot, gives no extension and so UNKNOWN.
        val expected = mapOf(
            "zqmf://host/movie.mp4" to SourceType.OWN_ZQMF,
            "https://host/movie.ZQMF" to SourceType.OWN_ZQMF,
            "https://host/live.M3U8?sig=a.mp4" to SourceType.THIRD_PARTY_HLS,
            "https://host/list.m3u" to SourceType.THIRD_PARTY_HLS,
            "https://host/manifest.mpd" to SourceType.THIRD_PARTY_DASH,
            "https://host/seg.ts#t=3" to SourceType.THIRD_PARTY_DIRECT,
            "https://host/v1.0/stream" to SourceType.UNKNOWN,
            "https://host/movie." to SourceType.UNKNOWN,
        )
        assertEquals(expected, expected.mapValues { SourceRouter.detect(it.key) })
    }

    @Test fun `only own sources have a hot or cold resource type`() {
        // true gives HOT and false gives COLD. Third-party types get null whatever the flag.
        assertEquals(ResourceType.HOT, SourceRouter.resourceType(SourceType.OWN_ZQMF, true))
        assertEquals(ResourceType.COLD, SourceRouter.resourceType(SourceType.OWN_ZQMF, false))
        assertEquals(null, SourceRouter.resourceType(SourceType.THIRD_PARTY_HLS, true))
    }
}
