/*
 * Rewrites a URL before playback, optionally upgrading plain HTTP, and pairs it with request
 * headers.
 */
package com.garlenex.player.compat

object UrlPreprocessor {
    data class ProcessedUrl(
        val url: String,
        val headers: Map<String, String>
    )

    fun process(
        url: String,
        upgradeHttps: Boolean = false,
        customHeaders: Map<String, String> = emptyMap()
    ): ProcessedUrl {
        var processed = url
        if (upgradeHttps && processed.startsWith("http://")) {
            processed = "https://" + processed.removePrefix("http://")
        }
        /**
         * The headers are copied into a new map.
         */
        return ProcessedUrl(processed, customHeaders.toMap())
    }
}
