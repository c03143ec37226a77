/*
 * Plays a 1.6 s calm effect: three stroked rings expanding from the pet, plus a blue edge wash
 * over the whole scene. Both layers are driven by the life fraction `k` from `update`'s clock.
 * `draw` changes the Paint's style and shader and puts them back to FILL and null before
 * returning.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.min

// CALM — soft ripple rings expanding from the pet, with a faint blue vignette.
class CalmRipple : SceneObject() {
    private var t = 0f
    private val life = 1.6f
    override fun update(dt: Float) { t += dt; if (t > life) done = true }
    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val k = t / life
        val m = min(w, h)
        val cx = PET_X * w; val cy = PET_Y * h
        p.style = Paint.Style.STROKE
        for (i in 0..2) {
            // Each ring starts 0.18 of life after the previous one, so ring 2 appears at k=0.36.
            // The clamp holds each ring at full size after it ends.
            val kk = (k - i * 0.18f).coerceIn(0f, 1f); if (kk <= 0f) continue
            // The radius grows from 0.10·m to 0.60·m, while alpha falls from 120 to 0.
            val rr = (0.10f + kk * 0.50f) * m
            p.color = Color.argb((120 * (1f - kk)).toInt().coerceIn(0, 120), 150, 180, 235)
            p.strokeWidth = 0.006f * m
            canvas.drawCircle(cx, cy, rr, p)
        }
        p.style = Paint.Style.FILL
        // gentle whole-scene blue wash
        val va = (60 * ease((3f * k).coerceAtMost(1f)) * (1f - k)).toInt().coerceIn(0, 60)
        if (va > 0) {
            // The gradient is transparent out to 55% of a radius of 0.7 of the larger side, and
            // tints only toward the edges.
            p.shader = RadialGradient(w / 2f, h / 2f, maxOf(w, h) * 0.7f,
                intArrayOf(Color.TRANSPARENT, Color.argb(va, 120, 150, 210)),
                floatArrayOf(0.55f, 1f), Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, w, h, p); p.shader = null
        }
    }
}
