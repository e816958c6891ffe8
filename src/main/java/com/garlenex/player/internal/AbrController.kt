/*
 * Chooses stream quality from download speed and buffer level, in one of two modes fixed by the
 * constructor: a Quality list indexed by currentIndex, or bandwidth-sorted AbrVariant entries
 * indexed by variantIndex. Per-segment speeds go into a five-entry history whose weighted average,
 * scaled by safetyFactor, estimates usable bandwidth. Buffer thresholds of 2, 5 and 15 seconds
 * choose between dropping to the lowest, stepping down, conditionally stepping down, or upgrading.
 * In variant mode, recordSegmentDownload counts consecutive segments with headroom and
 * evaluateVariant upgrades only after upgradeStabilityCount of them, while resourceType decides
 * whether a switch must keep the current codec.
 */
package com.garlenex.player.internal

import com.garlenex.player.source.ResourceType

/**
 * ABR 自适应码率控制器
 * 两种模式：
 * 1. URL List 模式：基于带宽自动切换清晰度
 * 2. M3U8 模式：基于 variants + 资源冷热映射切换
 */
internal class AbrController {

    data class Quality(val label: String, val bitrateBps: Long)

    // ─── URL List 模式 ───

    private val qualities: List<Quality>
    /**
     * Starts at the middle entry; e.g. 4 qualities gives index 2.
     */
    private var currentIndex: Int
    /**
     * Only updated in variant mode; reset on every variant switch.
     */
    private var consecutiveHighCount = 0
    private val upgradeStabilityCount: Int
    private val safetyFactor: Float

    // ─── M3U8 模式 ───

    private val variants: List<AbrVariant>
    /**
     * Ascending by bandwidth; every index in this class refers to this list, not to variants.
     */
    private val sortedVariants: List<AbrVariant>
    private var variantIndex: Int
    private var resourceType: ResourceType? = null

    // ─── 共享 ───

    private val speedHistory = ArrayDeque<Long>(5)
    /**
     * Newest-first weights; entries past the fifth would get 0.05, but the history is capped at
     * five.
     */
    private val weights = floatArrayOf(0.4f, 0.25f, 0.15f, 0.1f, 0.1f)

    /** URL List 模式构造函数 */
    constructor(
        qualities: List<Quality>,
        safetyFactor: Float = 0.8f,
        upgradeStabilityCount: Int = 3
    ) {
        this.qualities = qualities
        this.variants = emptyList()
        this.sortedVariants = emptyList()
        this.variantIndex = 0
        this.currentIndex = qualities.size / 2
        this.safetyFactor = safetyFactor
        this.upgradeStabilityCount = upgradeStabilityCount
    }

    /** M3U8 模式构造函数 */
    constructor(
        variants: List<AbrVariant>,
        resourceType: ResourceType,
        safetyFactor: Float = 0.8f
    ) {
        this.qualities = emptyList()
        this.variants = variants
        this.sortedVariants = variants.sortedBy { it.bandwidth }
        this.variantIndex = if (sortedVariants.isNotEmpty()) sortedVariants.size / 2 else 0
        this.resourceType = resourceType
        this.currentIndex = 0
        this.safetyFactor = safetyFactor
        this.upgradeStabilityCount = 3
    }

    /**
     * Meaningful only in list mode; in variant mode qualities is empty.
     */
    val currentQuality: Quality get() = qualities[currentIndex]
    /**
     * Passing 0 makes an empty history report 0.
     */
    val weightedAverageSpeed: Long get() = estimateBandwidth(0)
    val currentVariant: AbrVariant get() = sortedVariants[variantIndex]

    // ─── 分片下载记录 ───

    fun recordSegmentDownload(speedBps: Long) {
        // Newest sample at the front so it gets the largest weight.
        speedHistory.addFirst(speedBps)
        if (speedHistory.size > 5) speedHistory.removeLast()

        // M3U8 模式：追踪连续高码率分片数
        if (sortedVariants.isNotEmpty()) {
            // E.g. estimate 5,000,000 × 0.8 = 4,000,000 exceeds 3,000,000 × 1.2 = 3,600,000, so
            // the streak grows; any miss resets it.
            val estimatedBps = estimateBandwidth(speedBps)
            val currentBw = sortedVariants[variantIndex].bandwidth
            val safetyFreeBps = (estimatedBps * safetyFactor).toLong()
            if (safetyFreeBps > (currentBw * 1.2).toLong()) {
                consecutiveHighCount++
            } else {
                consecutiveHighCount = 0
            }
        }
    }

    // ─── URL List 模式决策 ───

    fun evaluate(bufferMs: Long, downloadSpeedBps: Long): Quality {
        if (bufferMs < 2000) {
            currentIndex = 0
            return currentQuality
        }
        if (bufferMs < 5000) {
            if (currentIndex > 0) currentIndex--
            return currentQuality
        }

        // The passed speed matters only while the history is empty.
        val estimatedBps = estimateBandwidth(downloadSpeedBps)
        val safetyFreeBps = (estimatedBps * safetyFactor).toLong()

        if (bufferMs < 15000) {
            // E.g. bitrate 2,000,000 steps down when usable bandwidth is below 1,600,000.
            if (safetyFreeBps < (currentQuality.bitrateBps * 0.8).toLong()) {
                if (currentIndex > 0) currentIndex--
            }
            return currentQuality
        }

        // Upgrades at most one step per call, only after enough samples, and only with 20%
        // headroom over the next bitrate.
        if (speedHistory.size >= upgradeStabilityCount) {
            val nextIndex = currentIndex + 1
            if (nextIndex < qualities.size) {
                if (safetyFreeBps > qualities[nextIndex].bitrateBps * 1.2) {
                    currentIndex = nextIndex
                }
            }
        }

        return currentQuality
    }

    /**
     * Unknown labels are ignored.
     */
    fun forceQuality(label: String) {
        val idx = qualities.indexOfFirst { it.label == label }
        if (idx >= 0) currentIndex = idx
    }

    /** 强制切换到指定 variant（M3U8 模式） */
    fun forceVariant(variantId: String) {
        val idx = sortedVariants.indexOfFirst { it.id == variantId }
        if (idx >= 0) {
            variantIndex = idx
            consecutiveHighCount = 0
        }
    }

    // ─── M3U8 模式决策 ───

    fun evaluateVariant(bufferMs: Long, downloadSpeedBps: Long): AbrResult {
        // Captured so the result can report whether the variant changed, compared by id.
        val previousVariant = currentVariant
        val estimatedBps = estimateBandwidth(downloadSpeedBps)
        val safetyFreeBps = (estimatedBps * safetyFactor).toLong()

        when {
            bufferMs < 2000 -> switchToLowest()
            bufferMs < 5000 -> downgrade()
            bufferMs < 15000 -> {
                if (safetyFreeBps < (currentVariant.bandwidth * 0.8).toLong()) {
                    downgrade()
                }
            }
            else -> {
                if (consecutiveHighCount >= upgradeStabilityCount) {
                    upgrade()
                }
            }
        }

        val newVariant = currentVariant
        return AbrResult(newVariant.id != previousVariant.id, newVariant)
    }

    // ─── 内部切换逻辑 ───

    private fun switchTo(idx: Int) {
        variantIndex = idx
        // Resetting the streak means an upgrade needs a fresh run of high segments after any
        // switch.
        consecutiveHighCount = 0
    }

    private fun switchToLowest() {
        switchTo(0)
    }

    private fun downgrade() {
        val currentV = currentVariant
        // This sublist starts at 0, so its indices equal sortedVariants indices and can go
        // straight to switchTo.
        val candidatesBelow = sortedVariants.subList(0, variantIndex)
        if (candidatesBelow.isEmpty()) return

        when (resourceType) {
            ResourceType.HOT -> {
                // HOT takes the highest lower variant with the same codec, else the next lower one
                // regardless of codec.
                val codecMatch = candidatesBelow.indexOfLast { it.codec == currentV.codec }
                switchTo(if (codecMatch >= 0) codecMatch else candidatesBelow.lastIndex)
            }
            ResourceType.COLD -> {
                val codecMatch = candidatesBelow.indexOfLast { it.codec == currentV.codec }
                if (codecMatch < 0) return // 冷资源无编码匹配则不切换
                switchTo(codecMatch)
            }
            null -> switchTo(candidatesBelow.lastIndex)
        }
    }

    private fun upgrade() {
        val currentV = currentVariant
        // Indices here are offset by variantIndex + 1, which is why the choice is mapped back with
        // indexOf below.
        val candidatesAbove = sortedVariants.subList(variantIndex + 1, sortedVariants.size)
        if (candidatesAbove.isEmpty()) return

        val estimatedBps = estimateBandwidth(0)
        val safetyFreeBps = (estimatedBps * safetyFactor).toLong()

        val chosen: AbrVariant? = when (resourceType) {
            // firstOrNull picks the lowest qualifying variant above; e.g. with 4,000,000 usable, a
            // 2,000,000 variant (needs 2,400,000) wins over 3,000,000.
            ResourceType.HOT -> candidatesAbove.firstOrNull { safetyFreeBps > it.bandwidth * 1.2 }
            ResourceType.COLD -> {
                candidatesAbove.firstOrNull {
                    it.codec == currentV.codec && safetyFreeBps > it.bandwidth * 1.2
                }
            }
            null -> candidatesAbove.firstOrNull { safetyFreeBps > it.bandwidth * 1.2 }
        }

        chosen?.let {
            val idx = sortedVariants.indexOf(it)
            if (idx >= 0) switchTo(idx)
        }
    }

    // ─── 共享工具 ───

    private fun estimateBandwidth(currentSpeedBps: Long): Long {
        if (speedHistory.isEmpty()) return currentSpeedBps
        var totalWeight = 0.0
        var weightedSum = 0.0
        speedHistory.forEachIndexed { index, speed ->
            val w = if (index < weights.size) weights[index] else 0.05f
            weightedSum += speed * w
            totalWeight += w
        }
        // Dividing by the summed weights normalises partial histories; e.g. samples 1000 (newest)
        // and 2000 give (400 + 500) / 0.65 ≈ 1384.
        return (weightedSum / totalWeight).toLong()
    }
}
