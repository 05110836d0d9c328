package com.obvotor.app

import android.content.Context
import android.view.SurfaceView
import android.widget.FrameLayout

import kotlin.math.roundToInt

/** A frame that fits a video surface into its bounds at a fixed video aspect.
 *  Frame size is set by the caller; this frame only centres its video surface
 *  inside it at the chosen aspect.
 */
class AspectFrame(context: Context) : FrameLayout(context) {

    val surface = SurfaceView(context)

    /** width / height of the video; 0 = match the frame (stretch). */
    var aspect: Float = 0f
        set(value) { field = value; requestLayout() }

    init { addView(surface) }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val fw = r - l; val fh = b - t
        var w = fw; var h = fh
        if (aspect > 0f) {
            // For example, a 1000x500 frame (ratio 2) with aspect 4/3 gives w = 667 and x = 166.
            if (fw.toFloat() / fh > aspect) w = (fh * aspect).roundToInt()   // frame too wide -> pillarbox
            else h = (fw / aspect).roundToInt()                              // frame too tall -> letterbox
        }
        // Integer halving puts any odd leftover pixel on the right or bottom edge.
        val x = (fw - w) / 2; val y = (fh - h) / 2
        surface.layout(x, y, x + w, y + h)
    }

    /** The rendered aspect: the set one, or the surface's own when none is set. */
    fun renderAspect(): Float = if (aspect > 0f) aspect
        else surface.width.toFloat() / surface.height.coerceAtLeast(1)
}
