/*
 * Holds one process-wide SdkConfig snapshot. It starts from SdkConfig.defaults() and is replaced
 * either by the reader result in initLocalCache or by applyConfig, which also hands the new
 * snapshot to the registered writer. merge builds a new config from a base and a key-value map
 * without touching the stored snapshot, so its result takes effect only once passed to
 * applyConfig. verifySignature checks a lowercase-hex HMAC-SHA256 of a JSON string. initLocalCache
 * must run first, or earlier applyConfig calls reach no cache.
 */
package com.garlenex.player.config

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 统一配置管理。
 *
 * 保存当前配置快照，合并更新参数，并在 [applyConfig] 时写入本地缓存。
 */
object ConfigManager {

    /**
     * Volatile so that a snapshot swapped on one thread is seen by readers on others; readers get
     * either the old or the new reference.
     */
    @Volatile
    private var currentConfig: SdkConfig = SdkConfig.defaults()

    private var localCacheReader: (() -> SdkConfig?)? = null

    /**
     * Both callbacks stay null until initLocalCache; until then applyConfig only updates memory.
     */
    private var localCacheWriter: ((SdkConfig) -> Unit)? = null

    /**
     * 初始化本地缓存回调。
     * @param reader 读取缓存的函数，返回已保存的配置或 null
     * @param writer 写入缓存的函数，保存新配置
     */
    fun initLocalCache(reader: () -> SdkConfig?, writer: (SdkConfig) -> Unit) {
        localCacheReader = reader
        localCacheWriter = writer
        // A null from the reader keeps the current snapshot, so an empty cache leaves the defaults
        // in place.
        reader()?.let { currentConfig = it }
    }

    /**
     * 获取当前配置快照。
     */
    fun getConfig(): SdkConfig = currentConfig

    /**
     * 将更新参数合并到基础配置。更新参数优先。
     *
     * @param base 基础配置
     * @param updates 更新参数
     * @return 合并后的新配置
     */
    fun merge(base: SdkConfig, updates: Map<String, Any>): SdkConfig {
        var result = base
        // Keys are applied in map order and unknown keys are ignored. A value of the wrong type
        // keeps the existing field: abrSafetyFactor given as the string "0.5" leaves the base
        // value, while the Int 1 becomes 1.0f.
        for ((key, value) in updates) {
            // featureFlags is the only key that is merged rather than replaced: base {a=true,
            // b=false} plus {b=true} gives {a=true, b=true}, and a non-map value leaves the flags
            // as they were.
            result = when (key) {
                "cdnDomains" -> result.copy(cdnDomains = value as? List<String> ?: result.cdnDomains)
                "abrSafetyFactor" -> result.copy(abrSafetyFactor = (value as? Number)?.toFloat() ?: result.abrSafetyFactor)
                "abrUpgradeThreshold" -> result.copy(abrUpgradeThreshold = (value as? Number)?.toFloat() ?: result.abrUpgradeThreshold)
                "abrDowngradeThreshold" -> result.copy(abrDowngradeThreshold = (value as? Number)?.toFloat() ?: result.abrDowngradeThreshold)
                "configVersion" -> result.copy(configVersion = value as? String ?: result.configVersion)
                "featureFlags" -> result.copy(featureFlags = result.featureFlags + (value as? Map<String, Boolean> ?: emptyMap()))
                "deviceBlacklist" -> result.copy(deviceBlacklist = value as? List<String> ?: result.deviceBlacklist)
                "honeypotDomains" -> result.copy(honeypotDomains = value as? List<String> ?: result.honeypotDomains)
                "noiseDomains" -> result.copy(noiseDomains = value as? List<String> ?: result.noiseDomains)
                else -> result
            }
        }
        return result
    }

    /**
     * 验证配置签名。
     *
     * @param configJson 配置 JSON 字符串
     * @param signature HMAC-SHA256 签名（hex）
     * @return true 签名有效
     */
    fun verifySignature(configJson: String, signature: String): Boolean {
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            // With no key the result is false before any MAC work; exceptions from the algorithm
            // lookup or init also end as false.
            val keyBytes = getSigningKey() ?: return false
            mac.init(SecretKeySpec(keyBytes, "HmacSHA256"))
            val computed = mac.doFinal(configJson.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, so an uppercase signature never matches.
            val expected = computed.joinToString("") { "%02x".format(it) }
            expected == signature
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 验证配置签名（使用传入的密钥）。
     *
     * @param configJson 配置 JSON 字符串
     * @param signature HMAC-SHA256 签名（hex）
     * @param key HMAC 签名密钥
     * @return true 签名有效
     */
    fun verifySignature(configJson: String, signature: String, key: ByteArray): Boolean {
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key, "HmacSHA256"))
            val computed = mac.doFinal(configJson.toByteArray(Charsets.UTF_8))
            val expected = computed.joinToString("") { "%02x".format(it) }
            expected == signature
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 应用新配置并写入本地缓存。
     */
    fun applyConfig(newConfig: SdkConfig) {
        // The snapshot is replaced before the writer runs, so a writer that throws still leaves
        // the new config in memory while its exception reaches the caller.
        currentConfig = newConfig
        localCacheWriter?.invoke(newConfig)
    }

    /**
     * 检查功能开关。
     */
    fun isFeatureEnabled(config: SdkConfig, feature: String): Boolean {
        // A missing flag counts as disabled.
        return config.featureFlags[feature] == true
    }

    private fun getSigningKey(): ByteArray? {
        // No built-in key: the two-argument verifySignature always returns false.
        return null
    }
}
