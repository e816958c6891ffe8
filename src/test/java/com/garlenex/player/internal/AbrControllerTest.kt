/*
 * Checks AbrController in two modes. In the first, a list of labelled qualities is stepped by
 * buffer level and download speed. In the second, the M3U8 variants carry a codec, and HOT and
 * COLD resources differ in how freely they cross codecs. The variants are listed out of bitrate
 * order, and every expected choice follows bitrate, not list position.
 */
package com.garlenex.player.internal

import com.garlenex.player.source.ResourceType
import org.junit.Assert.assertEquals
import org.junit.Test

class AbrControllerTest {

    private val qualities = listOf(AbrController.Quality("360p", 500_000), AbrController.Quality("720p", 1_500_000),
        AbrController.Quality("1080p", 3_000_000))
    private val variants = listOf(AbrVariant("a", "h264", "360p", 400_000), AbrVariant("e", "h264", "1080p", 4_000_000),
        AbrVariant("b", "hevc", "480p", 800_000), AbrVariant("d", "hevc", "1080p", 2_500_000), AbrVariant("c", "h264", "720p", 1_200_000))

    @Test fun `URL-list mode steps by buffer level and a stable weighted speed`() {
        val abr = AbrController(qualities)
        // Fresh controllers here leave abr's history untouched. With 1 s or 3 s of buffer the
        // lowest quality is kept, even at 10 Mbps.
        assertEquals("360p", AbrController(qualities).evaluate(1_000, 10_000_000).label)
        assertEquals("360p", AbrController(qualities).evaluate(3_000, 10_000_000).label)
        assertEquals("720p", abr.evaluate(10_000, 10_000_000).label)
        // A low measured speed steps back down to 360p.
        assertEquals("360p", abr.evaluate(10_000, 1_000_000).label)
        // A single high reading moves nothing.
        assertEquals("360p", abr.evaluate(20_000, 100_000_000).label)   // no stable history yet
        repeat(3) { abr.recordSegmentDownload(10_000_000) }
        // After three recorded downloads, the weighted speed allows upgrades even with 0 passed
        // in, but only one step per evaluate.
        assertEquals("720p", abr.evaluate(20_000, 0).label)   // one step at a time
        assertEquals("1080p", abr.evaluate(20_000, 0).label)
        abr.forceQuality("360p")
        // An unknown label is ignored, leaving the forced 360p in place.
        abr.forceQuality("4k")
        assertEquals("360p", abr.currentQuality.label)
    }

    @Test fun `M3U8 mode downgrades within the codec, cold resources only within it`() {
        val hot = AbrController(variants, ResourceType.HOT)
        // The expected start is c. With 3 s of buffer, HOT drops to a, the next lower h264. The
        // flag is true here, where the variant changed, and false in the checks below, where it
        // stays.
        assertEquals(AbrResult(true, variants[0]), hot.evaluateVariant(3_000, 0))   // c → a, same codec
        hot.forceVariant("b")
        assertEquals("a", hot.evaluateVariant(3_000, 0).newVariant.id)   // no hevc below: next lower

        val cold = AbrController(variants, ResourceType.COLD)
        cold.forceVariant("b")
        // COLD with b forced stays on b because no lower hevc exists. At 1 s of buffer it falls to
        // the lowest variant regardless of codec.
        assertEquals(AbrResult(false, variants[2]), cold.evaluateVariant(3_000, 0))
        assertEquals("a", cold.evaluateVariant(1_000, 0).newVariant.id)   // panic: lowest of all
    }

    @Test fun `M3U8 mode upgrades after a run of fast segments`() {
        val hot = AbrController(variants, ResourceType.HOT)
        val cold = AbrController(variants, ResourceType.COLD)
        hot.recordSegmentDownload(10_000_000)
        // One fast segment is not enough to leave c.
        assertEquals(AbrResult(false, variants[4]), hot.evaluateVariant(20_000, 0))
        repeat(2) { hot.recordSegmentDownload(10_000_000) }
        repeat(3) { cold.recordSegmentDownload(10_000_000) }
        // After three fast segments, HOT takes the next higher bitrate, d in hevc, while COLD
        // stays in h264 and takes e.
        assertEquals("d", hot.evaluateVariant(20_000, 0).newVariant.id)
        assertEquals("e", cold.evaluateVariant(20_000, 0).newVariant.id)
    }
}
