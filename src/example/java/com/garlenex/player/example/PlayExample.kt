package com.garlenex.player.example

import android.app.Activity
import android.os.Looper
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.GarlenexPlayerListener
import com.garlenex.player.GarlenexSurfaceView
import com.garlenex.player.PlayState
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's part, hosted by Robolectric: a GarlenexSurfaceView in an Activity bound to a
 * GarlenexPlayer, which plays the media given as -Dmedia=<URL or file path> and prints each state
 * change and progress until COMPLETED or ERROR (at most a minute), then the trace as JSON and the
 * metrics snapshot. See the README for the command.
 */
@RunWith(RobolectricTestRunner::class)
class PlayExample {

    @Test
    fun play() {
        val media = System.getProperty("media") ?: error("give the media as -Dmedia=<URL or file path>")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = GarlenexSurfaceView(activity)
        activity.setContentView(view)

        val player = GarlenexPlayer(activity)
        player.bindView(view)
        var finished = false
        player.addListener(object : GarlenexPlayerListener {
            override fun onStateChanged(state: PlayState) {
                println("state: $state")
                finished = state == PlayState.COMPLETED || state == PlayState.ERROR
            }

            override fun onProgress(positionMs: Long, durationMs: Long) = println("progress: $positionMs / $durationMs ms")

            override fun onError(what: Int, message: String) {
                println("error: $message")
                finished = true
            }
        })
        player.play(media)

        val end = System.currentTimeMillis() + 60_000
        while (!finished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        println("trace: ${player.getPlaybackTraceJson()}")
        println("metrics: ${player.getMetricsSnapshot()}")
        player.release()
    }
}
