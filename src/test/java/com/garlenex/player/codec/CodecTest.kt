/*
 * Tests the codec layer. DeviceCapabilityDetector reads the device codec list and caches the
 * result, DeviceCapability ranks a preferred codec, CodecSelector filters stream variants by
 * capability and resource type, and SuperResRegistry matches GPU renderer names. The detector
 * cache and the registry are process-wide, so both are reset after every test.
 */
package com.garlenex.player.codec

import android.media.MediaFormat
import com.garlenex.player.source.ResourceType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class CodecTest {

    private val app = RuntimeEnvironment.getApplication()

    @After fun reset() {
        DeviceCapabilityDetector.clearCache()
        SuperResRegistry.resetToDefaults()
    }

    /**
     * Only the flags vary per test; the other fields are fixed so equality checks compare only
     * what changed.
     */
    private fun capability(superRes: Boolean = false, av1: Boolean = false, hevc: Boolean = false) =
        DeviceCapability(superRes, null, av1, hevc, "1080p", "gpu")

    @Test fun `detection reads the codec list, cached until cleared`() {
        DeviceCapabilityDetector.clearCache()
        val none = DeviceCapabilityDetector.detect(app)
        // With no decoders registered every flag is false and the GPU model is unknown, so H264 is
        // preferred.
        assertEquals(capability().copy(gpuModel = "unknown"), none)
        assertEquals(PreferredCodec.H264, none.preferredCodec())

        ShadowMediaCodecList.reset()   // MediaCodecList keeps what it read first
        for ((name, mime) in listOf("c2.vendor.hevc.decoder" to "video/hevc", "c2.android.av1.decoder" to "video/av01")) {
            val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
            // Registers an HEVC decoder and an AV1 decoder, the AV1 one under a c2.android name.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                    .setColorFormats(intArrayOf(0x7F420888)).setProfileLevels(arrayOf()).build()).build())
        }
        // The cached capability comes back as the same instance even though the codec list
        // changed.
        assertSame(none, DeviceCapabilityDetector.detect(app))
        DeviceCapabilityDetector.clearCache()
        assertEquals(PreferredCodec.HEVC, DeviceCapabilityDetector.detect(app).preferredCodec())   // a software AV1 decoder does not count
    }

    @Test fun `preferred codec ranks super resolution, AV1, HEVC, then H264`() {
        assertEquals(
            listOf(PreferredCodec.SUPER_RES, PreferredCodec.AV1, PreferredCodec.HEVC),
            listOf(capability(superRes = true, av1 = true), capability(av1 = true, hevc = true), capability(hevc = true)).map { it.preferredCodec() }
        )
    }

    @Test fun `hot resources keep every supported codec, cold ones only the best`() {
        val variants = listOf(VariantInfo("h264", "1080p", 5_000_000), VariantInfo("av1", "1080p", 2_000_000),
            VariantInfo("hevc", "720p", 1_500_000), VariantInfo("h264", "720p", 2_000_000), VariantInfo("hevc", "1080p", 3_000_000))
        // On an HEVC-only device AV1 is dropped, HEVC entries precede H264 and the 1080p entry
        // leads within each codec; COLD keeps only the HEVC pair.
        val hevc = capability(hevc = true)
        assertEquals(listOf(variants[4], variants[2], variants[0], variants[3]), CodecSelector.selectVariants(hevc, variants, ResourceType.HOT))
        assertEquals(listOf(variants[4], variants[2]), CodecSelector.selectVariants(hevc, variants, ResourceType.COLD))
        // An AV1 device with no AV1 variant left and no HEVC support falls back to the H264 entry
        // alone.
        assertEquals(listOf(variants[3]), CodecSelector.selectVariants(capability(av1 = true), variants.drop(2), ResourceType.COLD))
    }

    @Test fun `super resolution registry matches renderers and merges updates`() {
        // Renderer names are matched ignoring case and surrounding text, as custom gpu 1 below
        // also shows; a blank name matches nothing.
        assertTrue(SuperResRegistry.isSupported("ARM mali-g78 MP24"))
        assertEquals("garlenex_sr_v1", SuperResRegistry.modelFor("Adreno (TM) 740"))
        assertFalse(SuperResRegistry.isSupported(" "))
        // update adds new entries, and after it Mali-G78 maps to sr_v3.
        SuperResRegistry.update(mapOf("Custom GPU" to "sr_v2", "Mali-G78" to "sr_v3"))
        assertEquals("sr_v2" to "sr_v3", SuperResRegistry.modelFor("custom gpu 1") to SuperResRegistry.modelFor("Mali-G78"))
        // Reset drops the updated entries and restores the built-in table.
        SuperResRegistry.resetToDefaults()
        assertFalse(SuperResRegistry.isSupported("Custom GPU"))
    }
}
