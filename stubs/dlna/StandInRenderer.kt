/*
 * Stand-in DLNA media renderer for tests on this machine (no real renderer can be reached here).
 * It answers an SSDP M-SEARCH that reaches it with LOCATION and USN, serves a device description
 * naming an AVTransport service and its controlURL, and keeps each SOAP action posted to that
 * controlURL (action name and body) for the caller to read.
 */
package dlna

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class StandInRenderer(val ssdpAddress: String = "127.0.0.2") : AutoCloseable {

    val usn = "uuid:stand-in-renderer::urn:schemas-upnp-org:service:AVTransport:1"
    val actions = CopyOnWriteArrayList<Pair<String, String>>()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val ssdp = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(ssdpAddress, 0))
    }
    val ssdpPort: Int = ssdp.localPort
    val location = "http://127.0.0.1:${http.address.port}/description.xml"

    init {
        http.createContext("/description.xml") { respond(it, DESCRIPTION) }
        http.createContext(CONTROL_PATH) { exchange ->
            val action = exchange.requestHeaders.getFirst("SOAPAction").orEmpty().trim('"').substringAfter('#')
            actions += action to exchange.requestBody.readBytes().decodeToString()
            respond(exchange, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"/>")
        }
        http.start()
        thread(isDaemon = true) { answerSearches() }
    }

    private fun answerSearches() {
        val buffer = ByteArray(2048)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            try { ssdp.receive(packet) } catch (_: IOException) { return }
            if (!String(packet.data, 0, packet.length).startsWith("M-SEARCH")) continue
            val reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: $location\r\n" +
                "ST: $SERVICE_TYPE\r\nUSN: $usn\r\n\r\n").toByteArray()
            ssdp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
        }
    }

    private fun respond(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        ssdp.close()
        http.stop(0)
    }

    private companion object {
        const val SERVICE_TYPE = "urn:schemas-upnp-org:service:AVTransport:1"
        const val CONTROL_PATH = "/upnp/control/AVTransport"
        val DESCRIPTION = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><device><friendlyName>Stand-in Renderer</friendlyName>
<serviceList><service><serviceType>$SERVICE_TYPE</serviceType><controlURL>$CONTROL_PATH</controlURL></service></serviceList>
</device></root>"""
    }
}
