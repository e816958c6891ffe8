/*
 * Drives GestureController with synthetic touch events on a 1000 × 500 view while GarlenexPlayer
 * plays a single 600 s segment from a local server. The controller reports text through
 * onGestureInfo and taps through onSingleTap, both recorded here. It acts on the player, the
 * window brightness and the music stream volume. JUnit builds a fresh instance for each test, so
 * every test starts with playback already PLAYING from init.
 */
package com.garlenex.player.gesture

import android.app.Activity
import android.media.AudioManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.MediaServer
import com.garlenex.player.PlayState
import com.garlenex.player.advance
import com.garlenex.player.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GestureControllerTest {

    private val server = MediaServer(mapOf("/long.m3u8" to "#EXTM3U\n#EXTINF:600.0,\nseg0.ts\n#EXT-X-ENDLIST\n"))
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Layout gives the view a size. The drags below are judged as fractions of these 1000 by 500
     * pixels, and the left and right halves do different things.
     */
    private val view = View(activity).also { it.layout(0, 0, 1000, 500) }
    private val player = GarlenexPlayer(activity)
    private val controller = GestureController(player, activity)
    private val audio = activity.getSystemService(AudioManager::class.java)!!
    private val infos = mutableListOf<String>()
    private var taps = 0

    init {
        controller.onGestureInfo = { infos += it }
        controller.onSingleTap = { taps++ }
        controller.attachToView(view)
        player.play(server.url("/long.m3u8"))
        // Gestures are only exercised once playback has started, so seeking and pausing have
        // something to act on.
        waitUntil { player.state == PlayState.PLAYING }
    }

    @After fun tearDown() {
        player.release()
        server.close()
    }

    /**
     * Each call takes a new downTime from the clock and sets the event time at an offset of at ms
     * from it.
     */
    private fun touch(action: Int, x: Float, y: Float, at: Long) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + at, action, x, y, 0))
    }

    private fun drag(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY, 0)
        touch(MotionEvent.ACTION_MOVE, toX, toY, 20)
        touch(MotionEvent.ACTION_UP, toX, toY, 30)
    }

    /**
     * Two taps 200 ms apart form a double tap that pauses playback. Exactly one single tap is
     * expected over the whole test after advance(1000), so the taps that formed the double tap are
     * not reported as single taps.
     */
    @Test fun `double tap toggles playback and single tap is reported`() {
        for (at in listOf(0L, 200L)) {
            touch(MotionEvent.ACTION_DOWN, 500f, 250f, at)
            touch(MotionEvent.ACTION_UP, 500f, 250f, at + 50)
        }
        assertEquals(PlayState.PAUSED, player.state)
        touch(MotionEvent.ACTION_DOWN, 500f, 250f, 0)
        touch(MotionEvent.ACTION_UP, 500f, 250f, 50)
        advance(1000)
        assertEquals(1, taps)
    }

    @Test fun `drags set brightness on the left, volume on the right and seek across`() {
        // Brightness starts at a system value of 128 out of 255.
        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        drag(100f, 400f, 100f, 300f)   // up a fifth of the height
        // Moving up 100 of 500 px adds 0.2. 128/255 is about 0.502, plus 0.2 gives about 0.702,
        // which is shown as 70%.
        assertEquals(128 / 255f + 0.2f, activity.window.attributes.screenBrightness, 0.001f)
        assertEquals("亮度: 70%", infos.last())

        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        // Starting from volume 0, moving up 250 of 500 px sets the music stream to max / 2. The
        // text shows that share of max using integer division.
        drag(900f, 400f, 900f, 150f)   // up half the height
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("音量: ${max / 2 * 100 / max}%", infos.last())

        val from = player.currentPosition
        // The 10 px vertical drift is small against a 500 px horizontal move, so this counts as a
        // seek. Half the width maps to 150 s of the 600 s, which is shown as 02:30 and added to
        // the position.
        drag(100f, 250f, 600f, 260f)   // half the width: a quarter of 600 s
        assertEquals("快进到 02:30", infos.last())
        assertEquals(from + 150_000L, player.currentPosition)
    }

    @Test fun `disabled or detached, gestures act no more`() {
        controller.setEnabled(false)
        drag(100f, 400f, 100f, 100f)
        drag(100f, 250f, 600f, 250f)
        assertTrue(infos.isEmpty())
        // Gestures are enabled again before detach, so the silence that follows comes from
        // detaching alone.
        controller.setEnabled(true)
        controller.detach()
        drag(100f, 400f, 100f, 100f)
        assertTrue(infos.isEmpty())
    }
}
