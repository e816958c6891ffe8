/*
 * Maps GPU renderer substrings to super-resolution model names. isSupported and modelFor scan the
 * current entries, update merges new entries over them, and resetToDefaults restores the built-in
 * set.
 */
package com.garlenex.player.codec

/**
 * Registry of GPUs that support super-resolution.
 *
 * Matching is substring-based: <code>gpuRenderer.contains(key)</code> (case-insensitive).
 * Entries can be extended at runtime via [update].
 */
object SuperResRegistry {

    private val defaultEntries: Map<String, String> = mapOf(
        "Adreno (TM) 740" to "garlenex_sr_v1",
        "Adreno (TM) 750" to "garlenex_sr_v1",
        "Mali-G710"       to "garlenex_sr_v1",
        "Mali-G715"       to "garlenex_sr_v1",
        "Mali-G720"       to "garlenex_sr_v1",
        "Mali-G78"        to "garlenex_sr_v1",
    )

    @Volatile
    private var entries: Map<String, String> = defaultEntries.toMap()

    fun isSupported(gpuRenderer: String): Boolean {
        if (gpuRenderer.isBlank()) return false
        return entries.keys.any { gpuRenderer.contains(it, ignoreCase = true) }
    }

    fun modelFor(gpuRenderer: String): String? {
        if (gpuRenderer.isBlank()) return null
        // When several keys match, the first in map iteration order wins. After an update,
        // existing keys keep their position and any new keys are appended at the end.
        return entries.entries.firstOrNull { (key, _) ->
            gpuRenderer.contains(key, ignoreCase = true)
        }?.value
    }

    fun update(newEntries: Map<String, String>) {
        entries = entries + newEntries
    }

    fun resetToDefaults() {
        entries = defaultEntries.toMap()
    }
}
