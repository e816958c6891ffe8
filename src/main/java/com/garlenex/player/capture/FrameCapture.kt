package com.garlenex.player.capture

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * FrameCapture — captures the current video frame as a Bitmap.
 * Uses the PixelCopy API.
 */
object FrameCapture {

    /**
     * Capture the current frame from the video surface.
     * The PixelCopy result is delivered on the main looper, so call this off the main thread.
     * Blocks briefly while PixelCopy processes.
     */
    fun capture(surfaceView: SurfaceView): Bitmap? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null  // PixelCopy needs API 24+
        
        val width = surfaceView.width
        val height = surfaceView.height
        if (width <= 0 || height <= 0) return null

        // The bitmap matches the view size. For example, 1920x1080 in ARGB_8888 is 1920*1080*4 =
        // 8,294,400 bytes.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        var success = false
        
        // The latch lets this thread wait for the callback posted to the main looper. Called on
        // the main thread, the callback cannot run until await gives up after 2 seconds, so null
        // is returned.
        val latch = CountDownLatch(1)
        
        PixelCopy.request(
            surfaceView,
            bitmap,
            { result ->
                success = result == PixelCopy.SUCCESS
                latch.countDown()
            },
            Handler(Looper.getMainLooper())
        )
        
        // Wait up to 2 seconds for PixelCopy to complete
        latch.await(2, TimeUnit.SECONDS)
        
        // After a timeout success is still false, so the bitmap is recycled and null returned.
        return if (success) bitmap else {
            bitmap.recycle()
            null
        }
    }

    /**
     * Capture and save the current frame to a file.
     */
    fun captureToFile(surfaceView: SurfaceView, outputFile: File, quality: Int = 90): Boolean {
        val bitmap = capture(surfaceView) ?: return false
        return try {
            // The result of compress is returned, so a failed encoding is reported as false.
            FileOutputStream(outputFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            }
        } catch (e: Exception) {
            false
        } finally {
            // Recycled whether or not the write succeeded; callers only get the file.
            bitmap.recycle()
        }
    }
}
