/*
 * Follows a chain of redirects for a URL through the supplied resolver and caches the final URL
 * under the URL first asked for.
 */
package com.garlenex.player.compat

class RedirectResolver(
    private val maxRedirects: Int = 5,
    private val cacheSize: Int = 500,
    private val resolver: (String) -> String?
) {
    // Access-ordered map acting as an LRU cache of resolved URLs
    private val cache = object : LinkedHashMap<String, String>(cacheSize, 0.75f, true) {
        // This evicts the least recently accessed entry once an insert pushes size past cacheSize.
        override fun removeEldestEntry(eldest: Map.Entry<String, String>?): Boolean = size > cacheSize
    }

    fun resolve(url: String): String {
        cache[url]?.let { return it }
        var current = url
        var redirects = 0
        // The resolver returns null when no further hop exists. With maxRedirects 5, a longer
        // chain stops after five hops, and that URL is returned and cached.
        while (redirects < maxRedirects) {
            val next = resolver(current) ?: break
            current = next
            redirects++
        }
        cache[url] = current
        return current
    }

    fun clearCache() { cache.clear() }
}
