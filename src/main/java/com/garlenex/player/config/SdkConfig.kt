/*
 * Holds one immutable snapshot of SDK settings: CDN and other domain lists, ABR tuning factors,
 * feature flags and a device blacklist, with defaults() giving the starting values.
 */
package com.garlenex.player.config

/**
 * SDK 配置快照。由 [ConfigManager.merge] 合并远程更新。
 */
data class SdkConfig(
    val cdnDomains: List<String>,
    val abrSafetyFactor: Float,
    val abrUpgradeThreshold: Float,
    val abrDowngradeThreshold: Float,
    val configVersion: String,
    val featureFlags: Map<String, Boolean>,
    val deviceBlacklist: List<String>,
    val honeypotDomains: List<String>,
    val noiseDomains: List<String>,
) {
    /**
     * defaults() builds a new instance on every call, and tests reapply it to undo changes made
     * through copy().
     */
    companion object {
        /** 默认配置：ABR 参数与 AbrController 的默认值一致，列表为空。 */
        fun defaults(): SdkConfig = SdkConfig(
            cdnDomains = emptyList(),
            abrSafetyFactor = 0.8f,
            abrUpgradeThreshold = 1.2f,
            abrDowngradeThreshold = 0.8f,
            configVersion = "default",
            featureFlags = emptyMap(),
            deviceBlacklist = emptyList(),
            honeypotDomains = emptyList(),
            noiseDomains = emptyList(),
        )
    }
}
