package com.garlenex.player

/**
 * Alternative URLs of one media; the first is the primary, the others are used in turn on failover.
 */
class PlaySource(val urls: List<String>) {

    private var index = 0

    val currentUrl: String get() = urls[index]

    /**
     * Moves to the next URL; false when none is left, and the current URL stays.
     */
    fun switchToNext(): Boolean {
        if (index + 1 >= urls.size) return false
        index++
        return true
    }

    /** Back to the primary URL. */
    fun reset() {
        index = 0
    }
}
