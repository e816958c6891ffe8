package com.garlenex.player.monitor

/**
 * Timestamped trace event with an optional detail.
 */
data class TraceEntry(
    val timestamp: Long = System.currentTimeMillis(),
    val event: String,
    val detail: String = "",
)
