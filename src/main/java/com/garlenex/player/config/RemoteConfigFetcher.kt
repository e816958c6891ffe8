/*
 * Downloads a signed config envelope over HTTP on a background thread, checks the payload's
 * HMAC-SHA256 and merges the recognised fields into ConfigManager's current snapshot. fetchOnce
 * hands the merged result, or null, to a callback without applying it. startPeriodicFetch applies
 * each successful result through ConfigManager.applyConfig. Both post their work to the main
 * handler. The JSON is read with regexes and a brace counter, not a parser. Network, parse and
 * signature failures all collapse to null.
 */
package com.garlenex.player.config

import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * 远程配置定期拉取。默认间隔 1 小时。
 *
 * 拉取逻辑：
 * 1. 请求远程配置端点
 * 2. 校验签名
 * 3. 与当前配置合并
 * 4. 定期拉取时通过 ConfigManager.applyConfig 应用
 */
class RemoteConfigFetcher(
    private val configUrl: String,
    private val signingKey: ByteArray? = null,
    private val refreshIntervalMs: Long = 3_600_000,
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
) {

    /**
     * Handle to the repeating task so that stopPeriodicFetch can cancel it; null when none has
     * been started.
     */
    private var scheduledTask: ScheduledFuture<*>? = null
    /**
     * A single thread runs both one-off and periodic fetches, so they never overlap and a slow
     * fetch delays the next one.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()

    /**
     * 手动触发一次远程配置拉取+解析。
     *
     * @param callback 拉取完成回调，返回解析后的配置（失败为 null）
     */
    fun fetchOnce(callback: (SdkConfig?) -> Unit) {
        executor.submit {
            val result = doFetch()
            // Posting moves the callback onto the handler's thread, which is the main looper by
            // default.
            mainHandler.post { callback(result) }
        }
    }

    /**
     * 启动定期拉取。
     */
    fun startPeriodicFetch() {
        // An initial delay of 0 fetches at once, and with the default 3,600,000 ms later runs
        // follow hourly. doFetch catches its own exceptions, and this matters because an exception
        // escaping the task would cancel all later runs.
        scheduledTask = executor.scheduleAtFixedRate({
            val config = doFetch()
            // A null result leaves the current config untouched until the next run.
            config?.let { mainHandler.post { ConfigManager.applyConfig(it) } }
        }, 0, refreshIntervalMs, TimeUnit.MILLISECONDS)
    }

    /**
     * 停止定期拉取。
     */
    fun stopPeriodicFetch() {
        // cancel(false) lets a fetch already in progress finish, so it may still post an
        // applyConfig afterwards.
        scheduledTask?.cancel(false)
        scheduledTask = null
    }

    private fun doFetch(): SdkConfig? {
        return try {
            val url = URL(configUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000

            try {
                // For HTTP status 400 and above, inputStream throws, and the outer catch turns
                // that into null.
                val body = conn.inputStream.bufferedReader().readText()
                parseAndVerify(body)
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 解析远程配置信封 JSON 并验证签名。
     *
     * JSON 格式：
     * ```json
     * {
     *   "payload": {
     *     "configVersion": "x",
     *     "abrSafetyFactor": 0.6,
     *     "featureFlags": {...},
     *     "deviceBlacklist": [...]
     *   },
     *   "signature": "hmac-sha256-hex"
     * }
     * ```
     *
     * @return 解析成功返回新配置（已合并），失败返回 null
     */
    @VisibleForTesting
    internal fun parseAndVerify(json: String): SdkConfig? {
        // The signature is the first "signature" string value found anywhere in the envelope.
        val signature = extractJsonString(json, "signature")

        // 使用 payload-only 签名验证
        val payloadStr = extractJsonObject(json, "payload") ?: return null

        // 验证签名（未传入密钥时使用 ConfigManager 的内置密钥）
        val verified = signature != null && if (signingKey != null) {
            ConfigManager.verifySignature(payloadStr, signature, signingKey)
        } else {
            ConfigManager.verifySignature(payloadStr, signature)
        }
        // Unsigned or mismatched envelopes stop here, before any field is read.
        if (!verified) return null
        // 提取 payload 中的字段
        val remoteMap = mutableMapOf<String, Any>()
        // Only these four fields are taken from remote data. cdnDomains, the ABR thresholds and
        // the domain lists keep their current values, as do any absent fields.
        extractJsonString(payloadStr, "configVersion")?.let { remoteMap["configVersion"] = it }
        extractJsonFloat(payloadStr, "abrSafetyFactor")?.let { remoteMap["abrSafetyFactor"] = it }
        extractJsonStringList(payloadStr, "deviceBlacklist")?.let { remoteMap["deviceBlacklist"] = it }
        extractJsonBooleanMap(payloadStr, "featureFlags")?.let { remoteMap["featureFlags"] = it }

        // The merge uses the snapshot as it is at parse time on the worker thread and does not
        // apply the result.
        val currentConfig = ConfigManager.getConfig()
        return ConfigManager.merge(currentConfig, remoteMap)
    }

    @VisibleForTesting
    internal fun extractJsonString(json: String, key: String): String? {
        // The value ends at the first quote, so the JSON text "a\"b" yields a\.
        val regex = Regex("\"$key\"\\s*:\\s*\"([^\"]*)\"")
        return regex.find(json)?.groupValues?.get(1)
    }

    /**
     * 提取 JSON 对象的原始字符串（用于 payload 签名验证）。
     * 精确匹配 {...} 的括号计数，避免误切。
     */
    @VisibleForTesting
    internal fun extractJsonObject(json: String, key: String): String? {
        val pattern = "\"$key\""
        // The first occurrence of the quoted key wins wherever it appears, and the object begins
        // at the next '{' after it.
        val keyIdx = json.indexOf(pattern, 0)
        if (keyIdx < 0) return null
        val start = json.indexOf('{', keyIdx)
        if (start < 0) return null
        var depth = 0
        var inString = false
        var escaped = false
        // Braces inside string literals are skipped, escapes included: for {"a":"}"} the quoted }
        // is ignored and the whole object is returned.
        for (i in start until json.length) {
            // 跳过字符串中的括号（含转义字符）
            if (inString) {
                when {
                    escaped -> escaped = false
                    json[i] == '\\' -> escaped = true
                    json[i] == '"' -> inString = false
                }
                continue
            }
            when (json[i]) {
                '"' -> inString = true
                '{' -> depth++
                '}' -> { depth--; if (depth == 0) return json.substring(start, i + 1) }
            }
        }
        // Input whose braces never balance yields null.
        return null
    }

    @VisibleForTesting
    internal fun extractJsonFloat(json: String, key: String): Float? {
        // Only digits and dots are matched: -0.5 gives null, 1e-3 gives 1.0, and 1.2.3 fails
        // toFloatOrNull.
        val regex = Regex("\"$key\"\\s*:\\s*([\\d.]+)")
        return regex.find(json)?.groupValues?.get(1)?.toFloatOrNull()
    }

    @VisibleForTesting
    internal fun extractJsonStringList(json: String, key: String): List<String>? {
        // 找到数组内容
        val arrRegex = Regex("\"$key\"\\s*:\\s*\\[([^\\]]*)\\]")
        // The array ends at the first ']', so a nested array is cut off there.
        val arrContent = arrRegex.find(json)?.groupValues?.get(1) ?: return null
        if (arrContent.isBlank()) return emptyList()
        // 提取引号字符串
        val strRegex = Regex("\"([^\"]+)\"")
        return strRegex.findAll(arrContent).map { it.groupValues[1] }.toList()
    }

    @VisibleForTesting
    internal fun extractJsonBooleanMap(json: String, key: String): Map<String, Boolean>? {
        val objContent = extractJsonObject(json, key) ?: return null
        val result = mutableMapOf<String, Boolean>()
        // Keys must be word characters, and entries at any depth inside the object are collected.
        val kvRegex = Regex("\"(\\w+)\"\\s*:\\s*(true|false)")
        kvRegex.findAll(objContent).forEach { m ->
            result[m.groupValues[1]] = m.groupValues[2].toBoolean()
        }
        // An object with no boolean entries gives null, so featureFlags is left out of the remote
        // map.
        return result.ifEmpty { null }
    }

    fun shutdown() {
        // shutdownNow interrupts a running fetch and drops queued ones, so their callbacks never
        // run. Later submissions are rejected.
        executor.shutdownNow()
    }
}
