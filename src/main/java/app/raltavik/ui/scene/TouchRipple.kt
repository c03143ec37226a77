/*
 * Draws one ring at a touch point that grows, thins and fades out over 0.45 s.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/** A gentle ripple ring at the touch point. */
class TouchRipple(private val nx: Float, private val ny: Float) : SceneObject() {
    private var t = 0f
    private val life = 0.45f

    override fun update(dt: Float) { t += dt; if (t > life) done = true }

    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val k = (t / life).coerceIn(0f, 1f)
        val u = minOf(w, h)
        p.style = Paint.Style.STROKE
        // The stroke width narrows from 1 + u * 0.008 down to 1 px.
        p.strokeWidth = 1f + u * 0.008f * (1f - k)
        p.color = Color.argb((200 * (1f - k)).toInt(), 0xFF, 0xF7, 0xE6)
        canvas.drawCircle(nx * w, ny * h, u * (0.02f + 0.06f * ease(k)), p)
        // This restores FILL on the passed-in Paint, which TouchHearts draws with without setting
        // a style.
        p.style = Paint.Style.FILL
    }
}
