package com.garlenex.player

import android.content.Context
import android.util.AttributeSet
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Garlenex SurfaceView — extends SurfaceView for video rendering.
 */
class GarlenexSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SurfaceView(context, attrs), SurfaceHolder.Callback {

    internal var onSurfaceAvailable: ((Surface) -> Unit)? = null

    init {
        holder.addCallback(this)
    }

    private var surface: Surface? = null

    /**
     * A surface that already exists is handed to the new callback at once, so an engine that
     * replaces an earlier one gets it too.
     */
    fun setOnSurfaceAvailable(callback: (Surface) -> Unit) {
        onSurfaceAvailable = callback
        surface?.let(callback)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surface = holder.surface
        onSurfaceAvailable?.invoke(holder.surface)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surface = null
    }
}
