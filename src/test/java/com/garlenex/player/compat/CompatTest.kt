/*
 * Checks the stream-compatibility helpers against fixed inputs: nested M3U8 parsing through an
 * in-memory fetcher, redirect resolution with a bounded cache, segment type detection from leading
 * bytes, and URL preprocessing. Each helper gets its input through a lambda or plain arguments, so
 * these checks need no network.
 */
package com.garlenex.player.compat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CompatTest {

    /**
     * Playlist bodies keyed by URL. The master's second variant puts a quoted CODECS value
     * containing a comma before BANDWIDTH, so that bandwidth is read correctly only if commas
     * inside quotes do not split attributes.
     */
    private val files = mapOf(
        "http://h/master.m3u8" to "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n" +
            "#EXT-X-STREAM-INF:CODECS=\"avc1.4d401f,mp4a.40.2\",BANDWIDTH=2500000\nhttp://cdn/high/index.m3u8\n",
        "http://cdn/high/index.m3u8" to "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x1234\n" +
            "#EXTINF:4.0,\nseg0.ts\n#EXTINF:3.5,title\n/abs/seg1.ts\n#EXT-X-ENDLIST\n",
        "http://h/loop.m3u8" to "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nloop.m3u8\n",
        "http://h/empty.m3u8" to "#EXTM3U\n",
    )
    /**
     * getValue throws for any URL missing from the map, so parsing the master must never fetch the
     * low/index.m3u8 variant.
     */
    private val parser = NestedM3U8Parser(maxDepth = 2) { files.getValue(it) }

    @Test fun `a master playlist leads through its best variant to segments and key`() {
        val result = parser.parse("http://h/master.m3u8")
        assertEquals(listOf(M3U8Segment("http://cdn/high/seg0.ts", 4.0), M3U8Segment("http://cdn/abs/seg1.ts", 3.5)), result.segments)
        assertEquals(EncryptionKey("AES-128", "http://cdn/high/key.bin", "0x1234"), result.encryptionKey)
        assertEquals(1, result.depth)
        // A playlist with only the header gives a result holding just an empty segment list.
        // loop.m3u8 names itself, so with maxDepth 2 the parse must end in NestedTooDeepException
        // rather than recurse.
        assertEquals(NestedM3U8Parser.ParseResult(emptyList()), parser.parse("http://h/empty.m3u8"))
        assertThrows(NestedTooDeepException::class.java) { parser.parse("http://h/loop.m3u8") }
    }

    @Test fun `redirects are followed up to the limit and cached`() {
        val calls = mutableListOf<String>()
        val hops = mapOf("a" to "b", "b" to "c", "c" to "d")
        val resolver = RedirectResolver(maxRedirects = 2, cacheSize = 1) { calls += it; hops[it] }
        // With maxRedirects 2, a→b and b→c are looked up and c is returned without asking for d.
        // The second call is then answered from the cache, so the calls list still holds only a
        // and b.
        assertEquals("c", resolver.resolve("a"))
        assertEquals("c", resolver.resolve("a"))
        assertEquals(listOf("a", "b"), calls)
        // z has no hop and resolves to itself. With cacheSize 1 it evicts a, so the next resolve
        // of a looks up a and b again.
        assertEquals("z", resolver.resolve("z"))
        resolver.resolve("a")
        assertEquals(listOf("a", "b", "z", "a", "b"), calls)
    }

    @Test fun `segment signatures and URL preprocessing`() {
        fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
        // The two-byte input is the FLV prefix cut short, and an empty array also gives UNKNOWN.
        assertEquals(
            listOf(SegmentType.MPEG_TS, SegmentType.FLV, SegmentType.AAC, SegmentType.MP4, SegmentType.UNKNOWN, SegmentType.UNKNOWN),
            listOf(bytes(0x47), bytes(0x46, 0x4C, 0x56), bytes(0xFF, 0xF1), bytes(0, 0, 0, 0x18, 0x66, 0x74, 0x79, 0x70), bytes(0x46, 0x4C), bytes())
                .map { SegmentTypeDetector.detect(it) }
        )
        val headers = mutableMapOf("Referer" to "r")
        val processed = UrlPreprocessor.process("http://h/v.mp4", upgradeHttps = true, customHeaders = headers)
        // The caller's map is changed after processing, yet the result keeps "r", so the result
        // must not share that map.
        headers["Referer"] = "changed"
        assertEquals(UrlPreprocessor.ProcessedUrl("https://h/v.mp4", mapOf("Referer" to "r")), processed)
        // Only http is upgraded; an ftp URL passes through unchanged.
        assertEquals("ftp://h/v", UrlPreprocessor.process("ftp://h/v", upgradeHttps = true).url)
    }
}
