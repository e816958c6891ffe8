/*
 * Picks which stream variants a device should play: selectVariants turns the capability flags into
 * a codec preference list ordered av1, hevc, then h264, and hands it to the hot or cold strategy.
 * Hot resources keep every variant whose codec is supported, grouped by codec rank. Cold resources
 * keep only the best-ranked codec that actually appears among the variants.
 */
package com.garlenex.player.codec

import com.garlenex.player.source.ResourceType

object CodecSelector {

    /**
     * Example: with only HEVC support, the variants av1/5M, hevc/3M, h264/4M and hevc/6M give HOT
     * as [hevc 6M, hevc 3M, h264 4M] and COLD as [hevc 6M, hevc 3M].
     */
    fun selectVariants(
        capability: DeviceCapability,
        variants: List<VariantInfo>,
        resourceType: ResourceType
    ): List<VariantInfo> {
        val supportedCodecs = buildSupportedCodecList(capability)
        if (supportedCodecs.isEmpty()) return emptyList()

        return when (resourceType) {
            ResourceType.HOT -> selectHotVariants(supportedCodecs, variants)
            ResourceType.COLD -> selectColdVariants(supportedCodecs, variants)
        }
    }

    /**
     * Codec names are compared exactly and case-sensitively against the lowercase names from
     * buildSupportedCodecList, so a variant tagged "HEVC" would be dropped.
     */
    private fun selectHotVariants(
        supportedCodecs: List<String>,
        variants: List<VariantInfo>
    ): List<VariantInfo> {
        // 热资源：保留所有设备支持的 codec variants，按 codec 优先级、带宽降序排列
        return variants
            .filter { it.codec in supportedCodecs }
            .sortedWith(
                compareBy<VariantInfo> { supportedCodecs.indexOf(it.codec) }
                    .thenByDescending { it.bandwidth }
            )
    }

    private fun selectColdVariants(
        supportedCodecs: List<String>,
        variants: List<VariantInfo>
    ): List<VariantInfo> {
        // 冷资源：只取最优单一 codec，按带宽降序排列
        // The top-ranked codec that has a variant is kept; the result is empty only when no variant
        // uses a supported codec.
        val lockedCodec = supportedCodecs.firstOrNull { codec -> variants.any { it.codec == codec } }
            ?: return emptyList()
        return variants
            .filter { it.codec == lockedCodec }
            .sortedByDescending { it.bandwidth }
    }

    /** 构建当前设备支持的 codec 优先顺序列表 */
    private fun buildSupportedCodecList(capability: DeviceCapability): List<String> {
        val supported = mutableListOf<String>()
        if (capability.av1HwDecode) supported.add("av1")
        if (capability.hevcHwDecode) supported.add("hevc")
        supported.add("h264") // H.264 始终作为保底
        return supported
    }
}
