/*
 * Finds DLNA media renderers on the local network with an SSDP multicast search and drives
 * playback on one of them with AVTransport SOAP calls over HTTP. All network work runs on a shared
 * cached thread pool, so every public method returns at once and reports nothing back except the
 * device list from discovery. Discovery fills a shared list and clears it at each start. cast
 * records the target as the current device, and pause, resume, seekTo and stop send commands to
 * that device's control URL. release stops discovery, stops playback and shuts the pool down,
 * after which no further calls can run.
 */
package com.garlenex.player.cast

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * DlnaCaster — DLNA/SSDP 投屏客户端
 *
 * 发现局域网内的 DLNA 设备并发送投屏指令。
 * 无第三方依赖，纯 Java Socket 实现。
 *
 * 使用方式：
 *   val caster = DlnaCaster(context)
 *   caster.startDiscovery { devices -> ... }
 *   caster.cast(device, mediaUrl, title)
 */
class DlnaCaster(
    private val context: Context,
    private val ssdpAddress: String = SSDP_ADDRESS,
    private val ssdpPort: Int = SSDP_PORT,
) {

    /**
     * M_SEARCH is built from the default address and port constants, not from the constructor
     * values, and its lines are converted to CRLF with a trailing blank line to end the request.
     */
    companion object {
        private const val SSDP_ADDRESS = "239.255.255.250"
        private const val SSDP_PORT = 1900
        private const val SEARCH_TARGET = "urn:schemas-upnp-org:service:AVTransport:1"

        // SSDP M-SEARCH 报文（以空行结束）
        internal val M_SEARCH = "M-SEARCH * HTTP/1.1\nHOST: $SSDP_ADDRESS:$SSDP_PORT\nMAN: \"ssdp:discover\"\nMX: 3\nST: $SEARCH_TARGET\n"
            .replace("\n", "\r\n") + "\r\n"
    }

    private val executor = Executors.newCachedThreadPool()
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Copy-on-write lets the discovery thread add devices while callers read snapshots without
     * locking; entries are deduplicated by id, which holds the USN.
     */
    private val devices = CopyOnWriteArrayList<DlnaDevice>()
    /**
     * Read by the receive loop on the pool thread; clearing it ends the loop only between
     * receives, not during a blocking receive.
     */
    private var discovering = false
    /**
     * Set by cast and cleared by stop; the control commands do nothing while it is null.
     */
    private var currentDevice: DlnaDevice? = null

    /**
     * 开始搜索局域网 DLNA 设备（约 5 秒）
     * @param callback 搜索结束后回调发现的设备列表
     */
    fun startDiscovery(callback: (List<DlnaDevice>) -> Unit) {
        discovering = true
        devices.clear()

        // Acquire multicast lock (hold in field, no try-with-resources)
        try {
            val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The lock stays held after the search ends; only stopDiscovery or release lets it go.
            // A search started again before that keeps the lock it already holds.
            if (multicastLock == null) {
                multicastLock = wifi.createMulticastLock("garlenex_dlna")
                multicastLock?.acquire()
            }
        } catch (e: SecurityException) {
            // CHANGE_WIFI_MULTICAST_STATE permission may not be declared
            Log.w("DlnaCaster", "Multicast lock failed (missing permission): ${e.message}")
        }

        // The callback runs on the pool thread, not the caller's thread, and is invoked even after
        // a socket error, with whatever devices were collected so far.
        executor.submit {
            var socket: MulticastSocket? = null
            try {
                socket = MulticastSocket(ssdpPort)
                val group = InetAddress.getByName(ssdpAddress)
                // 仅组播地址加入组（单播地址 joinGroup 会失败）
                if (group.isMulticastAddress) socket.joinGroup(group)
                // Each receive blocks for at most 5 seconds, and the loop below also caps the
                // whole listening window at 5 seconds from here.
                socket.soTimeout = 5000

                // 发送搜索
                val searchData = M_SEARCH.toByteArray()
                val packet = DatagramPacket(searchData, searchData.size, group, ssdpPort)
                socket.send(packet)

                // 接收响应
                val buffer = ByteArray(4096)
                val endTime = System.currentTimeMillis() + 5000
                while (discovering && System.currentTimeMillis() < endTime) {
                    try {
                        val response = DatagramPacket(buffer, buffer.size)
                        socket.receive(response)
                        val text = String(response.data, 0, response.length)
                        parseResponse(text)?.let { device ->
                            if (devices.none { it.id == device.id }) {
                                devices.add(device)
                            }
                        }
                    } catch (e: Exception) {
                        // Any receive failure, including the socket timeout, ends listening
                        // instead of retrying.
                        break  // timeout
                    }
                }
            } catch (e: Exception) {
                // Discovery error
            } finally {
                try { socket?.close() } catch (_: Exception) {}
            }
            callback(devices.toList())
        }
    }

    /**
     * 停止搜索
     */
    fun stopDiscovery() {
        discovering = false
        multicastLock?.release()
        multicastLock = null
    }

    /**
     * 发送投屏指令
     * @param device 目标 DLNA 设备
     * @param url 要播放的媒体 URL
     * @param title 媒体标题
     */
    fun cast(device: DlnaDevice, url: String, title: String = "") {
        // Stored before the control URL is known, so commands issued before the lookup finishes
        // use the device's original controlUrl.
        currentDevice = device
        executor.submit {
            // An empty controlUrl triggers a fetch of the device description; if that fails, the
            // cast is dropped without any SOAP call.
            val controlUrl = device.controlUrl.ifEmpty {
                // 获取设备描述 XML 来找到 controlUrl
                fetchControlUrl(device.location) ?: return@submit
            }

            val updatedDevice = device.copy(controlUrl = controlUrl)
            currentDevice = updatedDevice

            // URL 写入 XML 前需转义
            val safeUrl = url.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

            // SetAVTransportURI
            soapAction(controlUrl, "SetAVTransportURI", """
                <InstanceID>0</InstanceID>
                <CurrentURI>$safeUrl</CurrentURI>
                <CurrentURIMetaData></CurrentURIMetaData>
            """.trimIndent())

            // Play
            soapAction(controlUrl, "Play", """
                <InstanceID>0</InstanceID>
                <Speed>1</Speed>
            """.trimIndent())
        }
    }

    /**
     * 暂停
     */
    fun pause() {
        val device = currentDevice ?: return
        val url = device.controlUrl
        executor.submit {
            soapAction(url, "Pause", "<InstanceID>0</InstanceID>")
        }
    }

    /**
     * 恢复播放
     */
    fun resume() {
        val device = currentDevice ?: return
        val url = device.controlUrl
        executor.submit {
            soapAction(url, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>")
        }
    }

    /**
     * 停止
     */
    fun stop() {
        val device = currentDevice ?: return
        val url = device.controlUrl
        executor.submit {
            soapAction(url, "Stop", "<InstanceID>0</InstanceID>")
        }
        // The Stop request has already captured the URL, so clearing the device here does not
        // affect the queued call.
        currentDevice = null
    }

    /**
     * 跳转到指定位置（毫秒）
     */
    fun seekTo(positionMs: Long) {
        val device = currentDevice ?: return
        val controlUrl = device.controlUrl
        // Splits milliseconds into whole hours, minutes and seconds. For example, 3725000 ms gives
        // h=1, m=2 and s=5, so the target is "01:02:05". Any part of a second is dropped.
        val h = positionMs / 3600000
        val m = (positionMs % 3600000) / 60000
        val s = (positionMs % 60000) / 1000
        val target = String.format("%02d:%02d:%02d", h, m, s)
        executor.submit {
            soapAction(controlUrl, "Seek", """
                <InstanceID>0</InstanceID>
                <Unit>REL_TIME</Unit>
                <Target>$target</Target>
            """.trimIndent())
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        // Runs stopDiscovery and stop before the shutdown, so the queued Stop request may still
        // start. shutdownNow then interrupts running tasks and discards queued ones.
        stopDiscovery()
        stop()
        executor.shutdownNow()
    }

    // --- 内部方法 ---

    internal fun parseResponse(response: String): DlnaDevice? {
        // Both LOCATION and USN are required, and a response missing either is ignored. '.' does
        // not match line breaks, so each capture stops at its own header line. Every device gets
        // the same fixed name.
        val locationMatch = Regex("LOCATION:\\s*(.+)", RegexOption.IGNORE_CASE).find(response)
        val location = locationMatch?.groupValues?.get(1)?.trim() ?: return null
        val usnMatch = Regex("USN:\\s*(.+)", RegexOption.IGNORE_CASE).find(response)
        val usn = usnMatch?.groupValues?.get(1)?.trim() ?: return null
        return DlnaDevice("DLNA Device", usn, location)
    }

    /**
     * Returns null on any network or parse failure. The non-greedy pattern pairs the AVTransport
     * serviceType with the first controlURL that follows it.
     */
    internal fun fetchControlUrl(location: String): String? {
        return try {
            val conn = URL(location).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            val xml = conn.inputStream.bufferedReader().readText()
            conn.disconnect()

            // 找到 AVTransport controlURL
            val controlUrlMatch = Regex("<serviceType>$SEARCH_TARGET</serviceType>.*?<controlURL>(.+?)</controlURL>", RegexOption.DOT_MATCHES_ALL).find(xml)
            val controlUrl = controlUrlMatch?.groupValues?.get(1) ?: return null

            // 处理相对路径
            if (controlUrl.startsWith("http")) controlUrl
            else URL(URL(location), controlUrl).toString()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Wraps the action arguments in a SOAP envelope whose action element uses the AVTransport
     * service namespace.
     */
    internal fun buildSoapBody(action: String, body: String): String {
        return """<?xml version="1.0" encoding="utf-8"?>
<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
<s:Body>
<u:$action xmlns:u="$SEARCH_TARGET">
$body
</u:$action>
</s:Body>
</s:Envelope>"""
    }

    /**
     * Failures are swallowed, so callers never learn whether the renderer accepted the command.
     */
    private fun soapAction(controlUrl: String, action: String, body: String) {
        try {
            val conn = URL(controlUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            conn.setRequestProperty("SOAPAction", "\"$SEARCH_TARGET#$action\"")
            conn.doOutput = true

            val soapBody = buildSoapBody(action, body)
            OutputStreamWriter(conn.outputStream).use { writer ->
                writer.write(soapBody)
            }

            // Reading the response code sends the request and waits for the reply; the code itself
            // is not checked.
            conn.responseCode
            conn.disconnect()
        } catch (e: Exception) {
            // SOAP 调用失败
        }
    }
}
