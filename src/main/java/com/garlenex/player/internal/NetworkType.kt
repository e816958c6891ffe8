package com.garlenex.player.internal

/**
 * 网络状态类型，供 [NetworkMonitor] 使用。
 */
enum class NetworkType {
    WIFI,
    CELLULAR,
    ETHERNET,
    /**
     * Also returned for transports other than the three above.
     */
    NONE
}
