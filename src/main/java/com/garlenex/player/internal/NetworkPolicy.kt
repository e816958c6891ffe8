/*
 * Lists two network policies, BUFFER_ONLY and AUTO_PAUSE.
 */
package com.garlenex.player.internal

/**
 * 网络策略。
 */
enum class NetworkPolicy {
    BUFFER_ONLY,
    AUTO_PAUSE
}
