/*
 * Watches networks that have internet capability through ConnectivityManager and posts each loss
 * or recovery event to the main thread. It also answers one-off queries about the active network.
 * start registers the system callback, and stop unregisters it and clears the stored lambdas. The
 * posted runnables read those lambdas when they run, so events still queued after stop do nothing.
 */
package com.garlenex.player.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper

/**
 * 网络状态监听。
 */
class NetworkMonitor(private val context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Kept so stop can unregister the same callback object that was registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private var onLost: (() -> Unit)? = null
    private var onAvailable: (() -> Unit)? = null

    /**
     * 开始监听网络状态变化。
     * @param onLost      网络断开回调（主线程）
     * @param onAvailable 网络恢复回调（主线程）
     */
    fun start(onLost: () -> Unit, onAvailable: () -> Unit) {
        this.onLost = onLost
        this.onAvailable = onAvailable

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The field is read when the runnable runs on the main thread, not when the event
                // arrives.
                mainHandler.post { this@NetworkMonitor.onAvailable?.invoke() }
            }
            override fun onLost(network: Network) {
                mainHandler.post { this@NetworkMonitor.onLost?.invoke() }
            }
        }
        networkCallback = callback

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // The system calls the callback once per matching network, so onAvailable can fire several
        // times, and onLost for one network does not mean every connection is gone.
        connectivityManager.registerNetworkCallback(request, callback)
    }

    /** 停止监听，释放 Callback */
    fun stop() {
        networkCallback?.let {
            connectivityManager.unregisterNetworkCallback(it)
        }
        networkCallback = null
        onLost = null
        onAvailable = null
    }

    /** 当前是否已连接互联网 */
    fun isConnected(): Boolean {
        // Checks the current default network, independent of whether start was called.
        val active = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** 返回当前网络类型 */
    fun networkType(): NetworkType {
        val active = connectivityManager.activeNetwork ?: return NetworkType.NONE
        val caps = connectivityManager.getNetworkCapabilities(active) ?: return NetworkType.NONE
        // Order matters: a network reporting both Wi-Fi and cellular transports is classed as
        // WIFI. Any other transport yields NONE.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
            else -> NetworkType.NONE
        }
    }

    /** 估算当前网络带宽（kbps），无法获取返回 0 */
    fun estimatedBandwidthKbps(): Int {
        val active = connectivityManager.activeNetwork ?: return 0
        val caps = connectivityManager.getNetworkCapabilities(active) ?: return 0
        // A system estimate for the link; this returns 0 when there is no active network or no
        // capabilities.
        return caps.linkDownstreamBandwidthKbps
    }
}
