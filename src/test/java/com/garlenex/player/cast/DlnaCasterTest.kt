/*
 * Runs DlnaCaster against a StandInRenderer that answers SSDP searches, serves a description and
 * records each transport action with its body. Discovery, casting, the control actions and control
 * URL resolution are each checked through what the renderer receives.
 */
package com.garlenex.player.cast

import com.garlenex.player.MediaServer
import com.garlenex.player.waitUntil
import dlna.StandInRenderer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DlnaCasterTest {

    private val renderer = StandInRenderer()
    /**
     * Discovery is aimed at the renderer's own SSDP address and port.
     */
    private val caster = DlnaCaster(RuntimeEnvironment.getApplication(), renderer.ssdpAddress, renderer.ssdpPort)

    @After fun tearDown() {
        caster.release()
        renderer.close()
    }

    @Test fun `discovery turns the search reply into a device`() {
        val found = LinkedBlockingQueue<List<DlnaDevice>>()
        caster.startDiscovery { found.put(it) }
        // The reply becomes a device named DLNA Device with the renderer's USN and location; poll
        // waits up to 15 s for it.
        assertEquals(listOf(DlnaDevice("DLNA Device", renderer.usn, renderer.location)), found.poll(15, TimeUnit.SECONDS))
    }

    @Test fun `cast resolves the control URL and sends the transport actions`() {
        caster.cast(DlnaDevice("TV", renderer.usn, renderer.location), "http://127.0.0.1/v.m3u8?a=1&b=<2>", "title")
        waitUntil { renderer.actions.size == 2 }
        val (setUri, play) = renderer.actions
        assertEquals("SetAVTransportURI" to "Play", setUri.first to play.first)
        // The ampersand and angle brackets of the media URL are escaped in the SOAP body.
        assertTrue(setUri.second.contains("<CurrentURI>http://127.0.0.1/v.m3u8?a=1&amp;b=&lt;2&gt;</CurrentURI>"))

        caster.pause()
        caster.resume()
        // 3,725,000 ms is 3725 s, which is 1 h 2 min 5 s and is sent as 01:02:05.
        caster.seekTo(3_725_000)
        caster.stop()
        waitUntil { renderer.actions.size == 6 }
        // Only which actions arrived is compared, not their order.
        assertEquals(setOf("Pause", "Play", "Seek", "Stop"), renderer.actions.drop(2).map { it.first }.toSet())
        assertTrue(renderer.actions.single { it.first == "Seek" }.second.contains("<Target>01:02:05</Target>"))

        renderer.actions.clear()
        // A description URL that does not resolve leaves the control URL unknown, so no action is
        // sent.
        caster.cast(DlnaDevice("TV", renderer.usn, renderer.location.replace("description", "missing")), "http://127.0.0.1/v.mp4")
        Thread.sleep(500)
        assertEquals(emptyList<Pair<String, String>>(), renderer.actions)

        val description = "<serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>ctl</controlURL>"
        // For example, /dev/desc.xml with controlURL ctl gives /dev/ctl on the same server.
        MediaServer(mapOf("/dev/desc.xml" to description)).use { server ->
            assertEquals(server.url("/dev/ctl"), caster.fetchControlUrl(server.url("/dev/desc.xml")))   // relative to the description
        }
    }
}
