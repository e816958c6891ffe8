package com.garlenex.player.internal.drm

/**
 * DRM 密钥请求参数
 */
data class DrmKeyRequest(
    val contentId: String,
    val segmentStart: Int,
    val segmentEnd: Int,
    val drmToken: String,
    val fingerprint: String,
)
