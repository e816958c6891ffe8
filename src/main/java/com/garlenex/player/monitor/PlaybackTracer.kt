/*
 * Records playback events in a bounded, ordered list and serializes them as a JSON array.
 * startSession clears the list and logs session_start, log drops the oldest entry once maxEntries
 * is reached, and toJson writes the entries in order.
 */
package com.garlenex.player.monitor

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 播放链路追踪器 — 记录播放全生命周期事件
 */
class PlaybackTracer(private val maxEntries: Int = 500) {

    private val entries = CopyOnWriteArrayList<TraceEntry>()
    var sessionId: String = ""
        private set

    fun startSession(url: String): String {
        sessionId = UUID.randomUUID().toString().take(8)
        entries.clear()
        log("session_start", "url=$url")
        return sessionId
    }

    fun log(event: String, detail: String = "") {
        if (entries.size >= maxEntries) entries.removeAt(0)
        entries.add(TraceEntry(event = event, detail = detail))
    }

    fun endSession() {
        log("session_end")
    }

    fun getSessionLog(): List<TraceEntry> = entries.toList()

    fun toJson(): String {
        val sb = StringBuilder("[")
        entries.forEachIndexed { i, e ->
            if (i > 0) sb.append(",")
            // Backslashes are escaped before quotes so that the backslashes added for quotes are
            // not doubled.
            sb.append("""{"ts":${e.timestamp},"event":"${e.event}","detail":"${e.detail.replace("\\", "\\\\").replace("\"", "\\\"")}"}""")
        }
        sb.append("]")
        return sb.toString()
    }
}
