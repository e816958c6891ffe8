/*
 * Checks FrameCapture on a GarlenexSurfaceView in a Robolectric activity. A measured and laid-out
 * view is written to a JPEG file, while a view with no size yields no bitmap and no file.
 */
package com.garlenex.player.capture

import android.app.Activity
import android.view.View
import com.garlenex.player.GarlenexSurfaceView
import com.garlenex.player.waitUntil
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameCaptureTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = GarlenexSurfaceView(activity)

    @Test fun `a laid-out view is written as a JPEG`() {
        activity.setContentView(view)
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY))
        // Measuring and laying out give the view its 320x180 size; without them it stays 0x0.
        view.layout(0, 0, 320, 180)
        val file = File(activity.cacheDir, "frame.jpg")
        val written = AtomicReference<Boolean>()
        // The capture runs on a worker thread while waitUntil keeps the main looper running for
        // any work the capture hands to it.
        thread { written.set(FrameCapture.captureToFile(view, file, 80)) }
        waitUntil { written.get() != null }
        assertEquals(true, written.get())
        // The file must begin with the two-byte JPEG start marker.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), file.readBytes().copyOf(2))
    }

    @Test fun `a view with no size gives nothing`() {
        assertNull(FrameCapture.capture(view))
        val file = File(activity.cacheDir, "none.jpg")
        assertFalse(FrameCapture.captureToFile(view, file))
        assertFalse(file.exists())
    }
}
