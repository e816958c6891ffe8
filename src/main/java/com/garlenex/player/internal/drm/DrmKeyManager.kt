/*
 * Caches DRM keys per content ID, with each list capped at maxCachedKeys. Key bytes are zeroed
 * when a key is evicted, expires on lookup, or is cleared. Callers add keys with cacheKey and find
 * them per segment with getKeyForSegment. Each list access is synchronized on that list.
 */
package com.garlenex.player.internal.drm

import java.util.concurrent.ConcurrentHashMap

/**
 * DRM 密钥管理器
 *
 * 管理 segment-specific 密钥的缓存和销毁。
 *
 * 使用策略：
 * - 按 segment 范围绑定 key
 * - 密钥请求包含 contentId、segment 范围、设备指纹
 * - 移除时调用 [DrmKey.wipe] 清除内存
 */
class DrmKeyManager(
    private val keyServiceUrl: String,
    private val maxCachedKeys: Int = 10,
) {

    /** contentId → 已缓存的密钥列表 */
    private val cache = ConcurrentHashMap<String, MutableList<DrmKey>>()

    /**
     * 构建密钥请求参数。
     */
    fun buildKeyRequest(
        contentId: String,
        segmentRange: IntRange,
        drmToken: String,
        deviceFingerprint: String,
    ): DrmKeyRequest {
        // Copies the range's first and last values, so 5..9 gives segmentStart 5 and segmentEnd 9.
        return DrmKeyRequest(
            contentId = contentId,
            segmentStart = segmentRange.first,
            segmentEnd = segmentRange.last,
            drmToken = drmToken,
            fingerprint = deviceFingerprint,
        )
    }

    /**
     * 缓存密钥。超出上限时移除最老的密钥（队首 = FIFO）。
     */
    fun cacheKey(contentId: String, key: DrmKey) {
        val keys = cache.getOrPut(contentId) { mutableListOf() }
        // 同一内容可能被多个线程同时使用，列表的每次访问都加锁
        synchronized(keys) {
            // 同一 segmentRange 去重
            keys.removeAll { it.segmentRange == key.segmentRange }
            // Only an exactly equal range is replaced, so overlapping ranges stay side by side in
            // the list.
            keys.add(key)
            // FIFO 淘汰：队首是最先加入的
            while (keys.size > maxCachedKeys) {
                // With the default limit of 10, adding an eleventh key removes and wipes the
                // earliest one at index 0.
                keys.removeAt(0).wipe()
            }
        }
    }

    /**
     * 获取指定 segment 的密钥。
     * 只返回覆盖该 segment 且未过期的密钥。
     */
    fun getKeyForSegment(contentId: String, segmentIndex: Int): DrmKey? {
        val keys = cache[contentId] ?: return null
        synchronized(keys) {
            // Keys are scanned in insertion order, so with overlapping ranges the oldest covering
            // key wins. If that key is expired, null is returned without checking later keys.
            val key = keys.firstOrNull { it.coversSegment(segmentIndex) }
            if (key != null && key.isExpired()) {
                // 过期密钥：从缓存移除并擦除内存
                keys.remove(key)
                key.wipe()
                return null
            }
            return key
        }
    }

    /** 清除指定内容的所有密钥 */
    fun clearKeys(contentId: String) {
        val keys = cache.remove(contentId) ?: return
        synchronized(keys) { keys.forEach { it.wipe() } }
    }

    /** 清除所有密钥 */
    fun clearAllKeys() {
        for (keys in cache.values) {
            synchronized(keys) {
                for (key in keys) {
                    key.wipe()
                }
            }
        }
        cache.clear()
    }
}
