/*
 * Holds one content key with the segment range it unlocks and an expiry in epoch milliseconds.
 * wipe zeroes the bytes in place.
 */
package com.garlenex.player.internal.drm

/**
 * DRM 密钥包装
 *
 * 可调用 [wipe] 清除内存中的密钥数据。
 */
data class DrmKey(
    val keyId: String,
    val keyBytes: ByteArray,
    val segmentRange: IntRange,
    val expiresAt: Long,
) {
    fun isExpired(): Boolean = System.currentTimeMillis() >= expiresAt

    fun coversSegment(index: Int): Boolean = index in segmentRange

    /** 清除内存中的密钥字节 */
    fun wipe() {
        keyBytes.fill(0)
    }

    /**
     * Equality and hash use keyId only, so two keys with the same keyId are equal whatever their
     * bytes or range.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DrmKey) return false
        return keyId == other.keyId
    }

    override fun hashCode(): Int = keyId.hashCode()
}
