/*
 * Probes the device once and caches the result. detect scans the platform codec list for hardware
 * AV1 and HEVC decoders, reads the GL renderer string as the GPU model, and asks SuperResRegistry
 * whether that GPU has a super-resolution model. Later calls return the cached value until
 * clearCache is called, so registry updates only take effect after clearing.
 */
package com.garlenex.player.codec

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.opengl.GLES20
import com.garlenex.player.internal.HardwareDecodeVerifier

object DeviceCapabilityDetector {
    @Volatile private var cached: DeviceCapability? = null

    fun detect(context: Context): DeviceCapability {
        cached?.let { return it }

        val codecInfos = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
        val av1HwDecode = hasHwDecoder(codecInfos, "video/av01")
        val hevcHwDecode = hasHwDecoder(codecInfos, "video/hevc")
        val gpuModel = try {
            // Without a current GL context on this thread the renderer string can be null; the
            // "unknown" fallback matches no registry key.
            GLES20.glGetString(GLES20.GL_RENDERER) ?: "unknown"
        } catch (_: Exception) {
            "unknown"
        }
        val superResolution = SuperResRegistry.isSupported(gpuModel)
        val superResModel = if (superResolution) SuperResRegistry.modelFor(gpuModel) else null

        val result = DeviceCapability(
            superResolution = superResolution,
            superResModel = superResModel,
            av1HwDecode = av1HwDecode,
            hevcHwDecode = hevcHwDecode,
            maxResolution = "1080p",
            gpuModel = gpuModel
        )
        // Unsynchronised, so concurrent first calls may each probe; @Volatile only publishes the
        // stored result to other threads.
        cached = result
        return result
    }

    fun clearCache() {
        cached = null
    }

    /**
     * Any hardware decoder whose supported types include the MIME type counts, compared
     * case-insensitively. Encoders and the platform's software decoders are excluded.
     */
    private fun hasHwDecoder(codecInfos: Array<MediaCodecInfo>, mimeType: String): Boolean {
        return codecInfos
            .filterNot { it.isEncoder }
            .filter { HardwareDecodeVerifier.isHardwareCodec(it) }
            .any { codecInfo ->
                codecInfo.supportedTypes.any { type ->
                    type.equals(mimeType, ignoreCase = true)
                }
            }
    }
}
