/*
 * Draws four music notes rising from the pet, launched 0.25 s apart, each a head, stem and flag
 * that sway and fade as t runs from 0 to 1.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.sin
import kotlin.random.Random

/** Melody notes floating up. */
class Notes : SceneObject() {
    private var elapsed = 0f
    private val life = 2.0f
    private val notes = Array(4) { floatArrayOf(
        (Random.nextFloat() - 0.5f) * 0.5f, Random.nextFloat(),
        0.8f + Random.nextFloat() * 0.4f) }

    override fun update(dt: Float) {
        // Ends once the last note finishes: 2.0 + 3 × 0.25 = 2.75 s.
        elapsed += dt; if (elapsed > life + (notes.size - 1) * 0.25f) done = true
    }

    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val s = minOf(w, h)
        for ((i, n) in notes.withIndex()) {
            val t = ((elapsed - i * 0.25f).coerceAtLeast(0f)) / life
            if (t <= 0f || t >= 1f) continue
            val px = (PET_X + 0.06f) * w + n[0] * s * 0.22f +
                sin(t * 6f + n[1] * 6f) * s * 0.03f
            val py = (PET_Y - 0.05f) * h - t * s * 0.34f
            // Alpha scales 220 by (1 − t) and by ease of an input that stays at 1 from t = 0.25
            // on.
            val a = (220 * (1f - t) * ease((t * 4f).coerceAtMost(1f)))
                .toInt().coerceIn(0, 220)
            val r = 0.03f * s * n[2]
            p.color = Color.argb(a, 235, 235, 245)
            canvas.drawOval(px - r * 0.9f, py - r * 0.6f, px + r * 0.3f, py + r * 0.6f, p)
            // Stem and flag are stroked lines; FILL is set again after them so the next note's
            // oval is filled.
            p.style = Paint.Style.STROKE; p.strokeWidth = r * 0.28f
            canvas.drawLine(px + r * 0.25f, py + r * 0.3f, px + r * 0.25f, py - r * 1.7f, p)
            canvas.drawLine(px + r * 0.25f, py - r * 1.7f, px + r * 1.1f, py - r * 1.3f, p)
            p.style = Paint.Style.FILL
        }
    }
}
