/*
 * Turns touch input on a player view into play/pause, brightness, volume and seek control.
 * attachToView installs a GestureDetector for taps and a touch listener that snapshots brightness,
 * volume and position on ACTION_DOWN. On ACTION_MOVE it locks the drag to one axis and applies
 * changes relative to those snapshots. Vertical drags change window brightness on the left half
 * and music-stream volume on the right half; horizontal drags seek. Feedback text goes to
 * onGestureInfo, and setEnabled gates everything except single taps.
 */
package com.garlenex.player.gesture

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexPlayer

class GestureController(
    private val player: GarlenexPlayer,
    private val context: Context
) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var gestureDetector: GestureDetector? = null

    /**
     * Snapshot values taken at ACTION_DOWN, so each MOVE computes an absolute change from the
     * gesture's origin rather than accumulating steps.
     */
    private var startX = 0f
    private var startY = 0f
    private var startBrightness = 0f
    private var startVolume = 0
    private var startPosition = 0L
    /**
     * Axis lock: both flags stay false until the drag passes the threshold, then one is fixed
     * until the next ACTION_DOWN resets them.
     */
    private var isVerticalSlide = false
    private var isHorizontalSlide = false
    /**
     * Decides brightness (left half) versus volume (right half) for vertical drags.
     */
    private var isLeftSide = false

    private var enabled = true

    var onGestureInfo: ((String) -> Unit)? = null
    var onSingleTap: (() -> Unit)? = null

    fun attachToView(view: View) {
        attachedView = view
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                onSingleTap?.invoke()
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                // Toggles only between PLAYING and PAUSED; any other state is consumed with no
                // action.
                if (!enabled) return false
                when (player.state) {
                    PlayState.PLAYING -> player.pause()
                    PlayState.PAUSED -> player.resume()
                    else -> {}
                }
                return true
            }
        })
        view.setOnTouchListener { v, event ->
            gestureDetector?.onTouchEvent(event)
            // The detector sees every event before this check, so single-tap callbacks still fire
            // while disabled.
            if (!enabled) return@setOnTouchListener false

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.x
                    startY = event.y
                    isVerticalSlide = false
                    isHorizontalSlide = false
                    isLeftSide = event.x < v.width / 2
                    startBrightness = getCurrentBrightness()
                    startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    startPosition = player.currentPosition
                    // Returning true for DOWN keeps this view receiving the following MOVE events.
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = event.x - startX
                    val dy = event.y - startY

                    if (!isVerticalSlide && !isHorizontalSlide) {
                        // 30 px dead zone; e.g. dx=40, dy=10 locks horizontal, and the choice is
                        // never revisited mid-gesture.
                        if (Math.abs(dx) > 30 || Math.abs(dy) > 30) {
                            isHorizontalSlide = Math.abs(dx) > Math.abs(dy)
                            isVerticalSlide = !isHorizontalSlide
                        }
                    }

                    if (isVerticalSlide) {
                        // Upward drags have negative dy, hence the negation; e.g. height 1000,
                        // dy=-250 gives +0.25.
                        val percent = -dy / v.height
                        if (isLeftSide) {
                            adjustBrightness(percent)
                        } else {
                            adjustVolume(percent)
                        }
                    } else if (isHorizontalSlide) {
                        // A full-width swipe seeks half the duration; e.g. width 1000, dx=200,
                        // duration 600000 gives +60000 ms.
                        val seekMs = (dx / v.width * player.duration * 0.5).toLong()
                        val target = startPosition + seekMs
                        player.seekTo(target.coerceIn(0, player.duration))
                        onGestureInfo?.invoke("快进到 ${formatTime(target.coerceIn(0, player.duration))}")
                    }
                    true
                }

                else -> false
            }
        }
    }

    /**
     * Clears the listener and detector so the view no longer drives the player.
     */
    fun detach() {
        attachedView?.setOnTouchListener(null)
        attachedView = null
        gestureDetector = null
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    private var attachedView: View? = null

    private fun getCurrentBrightness(): Float {
        // A non-Activity context has no window, so a neutral 0.5 is assumed.
        val activity = context as? Activity ?: return 0.5f
        val attrs = activity.window.attributes
        // A negative window value means the window follows the system setting, so the system 0–255
        // value (128 if absent) is scaled to 0–1.
        return if (attrs.screenBrightness < 0) {
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f
        } else {
            attrs.screenBrightness
        }
    }

    private fun adjustBrightness(percent: Float) {
        val activity = context as? Activity ?: return
        // Result is clamped to 0.01..1.
        val newBrightness = (startBrightness + percent).coerceIn(0.01f, 1f)
        val attrs = activity.window.attributes
        attrs.screenBrightness = newBrightness
        // The attributes must be reassigned for the window to apply the change.
        activity.window.attributes = attrs
        onGestureInfo?.invoke("亮度: ${(newBrightness * 100).toInt()}%")
    }

    private fun adjustVolume(percent: Float) {
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // toInt truncates toward zero; e.g. max 15, percent 0.1 gives 1.5, which becomes 1.
        val delta = (maxVolume * percent).toInt()
        val newVolume = (startVolume + delta).coerceIn(0, maxVolume)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
        // The maxVolume check avoids dividing by zero.
        onGestureInfo?.invoke("音量: ${if (maxVolume > 0) newVolume * 100 / maxVolume else 0}%")
    }

    /**
     * E.g. 3725000 ms gives "1:02:05" and 65000 ms gives "01:05".
     */
    private fun formatTime(ms: Long): String {
        val s = ms / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec)
    }
}
