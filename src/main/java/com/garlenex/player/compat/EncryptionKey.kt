package com.garlenex.player.compat

/**
 * #EXT-X-KEY attributes; uri is resolved against the playlist, iv is null when not given.
 */
data class EncryptionKey(
    val method: String,
    val uri: String?,
    val iv: String?
)
