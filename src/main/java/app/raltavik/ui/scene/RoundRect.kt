@file:JvmName("SceneObjectKt")

package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/** Shared round rect without allocating a RectF every frame. */
private val _rr = RectF()
internal fun rrect(canvas: Canvas, p: Paint, l: Float, t: Float, r: Float, b: Float, rad: Float) {
    // _rr is one mutable RectF shared by every caller, so call this only from the drawing thread.
    _rr.set(l, t, r, b)
    canvas.drawRoundRect(_rr, rad, rad, p)
}
