/*
 * Maps a device's total memory and CPU core count to one of three fixed Constraints tiers,
 * checking the lowest tier first.
 */
package com.garlenex.player.internal

/**
 * 低端设备保护策略。
 *
 * 内存 < 2GB / CPU 核心数 <= 2 → 自动降级。
 */
object LowEndDeviceProtector {

    /**
     * maxBufferMs is in milliseconds and maxBitrateBps in bits per second.
     */
    data class Constraints(
        val maxBufferMs: Int,
        val maxBitrateBps: Long,
        val disableEffects: Boolean
    )

    private const val LOW_MEMORY_MB = 2048L   // 2GB
    private const val MID_MEMORY_MB = 3072L   // 3GB

    /**
     * 根据当前设备硬件状况，返回推荐的性能约束。
     *
     * @param totalMemoryMb 设备总内存（MB）
     * @param cpuCores      CPU 核心数
     */
    fun evaluate(totalMemoryMb: Long, cpuCores: Int): Constraints {
        // Either condition alone selects the lowest tier, so 8192 MB with 2 cores gets 10 s and 2
        // Mbps, while 2500 MB with 4 cores falls to the middle tier.
        return if (totalMemoryMb < LOW_MEMORY_MB || cpuCores <= 2) {
            Constraints(
                maxBufferMs = 10_000,
                maxBitrateBps = 2_000_000L,
                disableEffects = true
            )
        } else if (totalMemoryMb < MID_MEMORY_MB) {
            Constraints(
                maxBufferMs = 20_000,
                maxBitrateBps = 5_000_000L,
                disableEffects = false
            )
        } else {
            Constraints(
                maxBufferMs = 30_000,
                maxBitrateBps = 20_000_000L,
                disableEffects = false
            )
        }
    }
}
