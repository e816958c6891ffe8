package com.garlenex.player.source

/**
 * Detects the source type of a media URL.
 * Recognition order: protocol prefix > file extension > fallback to UNKNOWN.
 */
object SourceRouter {

    private val hlsExtensions = setOf("m3u8", "m3u")
    private val dashExtensions = setOf("mpd")
    private val directExtensions = setOf("mp4", "flv", "mkv", "avi", "webm", "ts")
    private val zqmfExtensions = setOf("zqmf")

    /**
     * Detect source type from URL.
     *
     * Protocol prefix takes precedence over file extension.
     * E.g. "zqmf://... .mp4" is OWN_ZQMF, not THIRD_PARTY_DIRECT.
     */
    fun detect(url: String): SourceType {
        // Lowercasing makes both the prefix and the extension checks case-insensitive, so
        // "VIDEO.M3U8" is HLS.
        val lower = url.lowercase()

        // Protocol prefix check (highest priority)
        if (lower.startsWith("zqmf://")) {
            return SourceType.OWN_ZQMF
        }

        val ext = extractExtension(lower)
        return when {
            ext in zqmfExtensions   -> SourceType.OWN_ZQMF
            ext in hlsExtensions    -> SourceType.THIRD_PARTY_HLS
            ext in dashExtensions   -> SourceType.THIRD_PARTY_DASH
            ext in directExtensions -> SourceType.THIRD_PARTY_DIRECT
            else                    -> SourceType.UNKNOWN
        }
    }

    /**
     * Get resource type for ZQMF sources.
     * Returns null for non-ZQMF sources.
     */
    fun resourceType(sourceType: SourceType, isHotResource: Boolean): ResourceType? {
        return when (sourceType) {
            // HOT or COLD applies only to OWN_ZQMF; every other type gets null.
            SourceType.OWN_ZQMF -> if (isHotResource) ResourceType.HOT else ResourceType.COLD
            else                -> null
        }
    }

    /**
     * Extracts file extension from URL path (before query params and fragment).
     */
    private fun extractExtension(url: String): String {
        val pathOnly = url.substringBefore('?').substringBefore('#')
        val lastDot = pathOnly.lastIndexOf('.')
        val lastSlash = pathOnly.lastIndexOf('/')
        return if (lastDot > lastSlash && lastDot < pathOnly.length - 1) {
            pathOnly.substring(lastDot + 1)
        } else {
            ""
        }
    }
}
