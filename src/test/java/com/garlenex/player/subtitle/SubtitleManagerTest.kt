/*
 * Checks SubtitleManager and SubtitleParser on SRT, WebVTT and ASS text. Sidecar files come from
 * the map through the manager's fetch lambda. getCueAt finds the cue that covers a time in
 * milliseconds among the loaded and appended cues, and returns nothing while isVisible is false.
 */
package com.garlenex.player.subtitle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SubtitleManagerTest {

    private val files = mapOf(
        "a.srt" to "1\n00:00:01,000 --> 00:00:03,000\nHello\n\n\n2\n00:00:04,000 --> 00:00:06,500\nTwo\nlines\n",
        "a.vtt" to "WEBVTT - title\n\ncue-1\n00:00:01.500 --> 00:00:03.000\nVTT cue\n",
        "a.ass" to "[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n" +
            "Dialogue: 0,0:00:01.50,0:00:02.00,Default,,0,0,0,,{\\b1}Hello, world\\Nnext\n",
    )
    private val manager = SubtitleManager { files.getValue(it) }

    @Test fun `each sidecar format gives the cue at a time, replacing the last`() {
        manager.loadSidecar("a.srt", SubtitleFormat.SRT)
        // Cue bounds are inclusive: 3000 is still Hello's end, 4000 is the second cue's start, and
        // 3500 falls in the gap. Multi-line text is joined with a newline.
        assertEquals("Hello", manager.getCueAt(3000)?.text)
        assertEquals("Two\nlines", manager.getCueAt(4000)?.text)
        assertNull(manager.getCueAt(3500))
        // Loading replaces the earlier cues, so 5000, which lay inside the old SRT cue, now finds
        // nothing.
        manager.loadSidecar("a.vtt", SubtitleFormat.WEBVTT)
        // The text after WEBVTT on the header line and the cue-1 identifier are both skipped.
        assertEquals(SubtitleCue(1500, 3000, "VTT cue"), manager.getCueAt(2000))
        assertNull(manager.getCueAt(5000))
        manager.loadSidecar("a.ass", SubtitleFormat.ASS)
        // ASS times are in hundredths, so 1.50 is 1500 ms. The {\b1} override is removed, \N
        // becomes a newline, and the comma stays because Text is the last Format field.
        assertEquals(SubtitleCue(1500, 2000, "Hello, world\nnext"), manager.getCueAt(1500))
    }

    @Test fun `segment cues merge in start order, hidden and cleared cues are not shown`() {
        manager.loadSidecar("a.srt", SubtitleFormat.SRT)
        // The appended cue fills the SRT gap between 3000 and 4000.
        manager.appendSegmentCues(listOf(SubtitleCue(3500, 3900, "segment")))
        assertEquals("segment", manager.getCueAt(3600)?.text)
        assertEquals("Two\nlines", manager.getCueAt(6500)?.text)
        manager.isVisible = false
        assertNull(manager.getCueAt(3600))
        manager.isVisible = true
        manager.clear()
        assertNull(manager.getCueAt(1000))
    }

    @Test fun `CRLF files, WebVTT times without hours and cue settings parse`() {
        assertEquals(listOf(SubtitleCue(1000, 2000, "a"), SubtitleCue(3000, 4000, "b")),
            SubtitleParser.parseSrt("1\r\n00:00:01,000 --> 00:00:02,000\r\na\r\n\r\n2\r\n00:00:03,000 --> 00:00:04,000\r\nb\r\n"))
        // 01:01.500 without hours is 61500 ms, and the settings after the end time are ignored.
        assertEquals(listOf(SubtitleCue(61500, 63000, "short"), SubtitleCue(64000, 65000, "set")),
            SubtitleParser.parseWebVtt("WEBVTT\n\n01:01.500 --> 01:03.000\nshort\n\n00:01:04.000 --> 00:01:05.000 align:start position:10.5%\nset\n"))
    }

    @Test fun `malformed blocks and dialogue outside Events are skipped`() {
        // Block 1 has a bad time and block 2 has no text, so both are skipped. Block 3 parses even
        // without a trailing newline.
        val srt = SubtitleParser.parseSrt("1\n00:00:xx,000 --> 00:00:02,000\nbad\n\n2\n00:00:01,000 --> 00:00:02,000\n\n\n3\n00:00:05,000 --> 00:00:06,000\nok")
        assertEquals(listOf(SubtitleCue(5000, 6000, "ok")), srt)
        // A Dialogue under [Styles] is ignored. With a four-field Format, everything after the
        // third comma, commas included, is the Text. A Dialogue with only two fields is dropped.
        val ass = SubtitleParser.parseAss("[Styles]\nDialogue: 0,0:00:01.00,0:00:02.00,x\n[Events]\nFormat: Layer, Start, End, Text\n" +
            "Dialogue: 0,0:00:03.00,0:00:04.00,a, b\nDialogue: 0,0:00:05.00\n")
        assertEquals(listOf(SubtitleCue(3000, 4000, "a, b")), ass)
    }
}
