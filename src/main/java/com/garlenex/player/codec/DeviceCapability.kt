/*
 * Describes what the device can decode and render, and preferredCodec ranks super-resolution above
 * AV1, HEVC and H.264 by testing those flags in that order.
 */
package com.garlenex.player.codec

data class DeviceCapability(
    val superResolution: Boolean,
    val superResModel: String?,
    val av1HwDecode: Boolean,
    val hevcHwDecode: Boolean,
    val maxResolution: String,
    val gpuModel: String
) {
    fun preferredCodec(): PreferredCodec {
        return when {
            superResolution -> PreferredCodec.SUPER_RES
            av1HwDecode -> PreferredCodec.AV1
            hevcHwDecode -> PreferredCodec.HEVC
            else -> PreferredCodec.H264
        }
    }
}
