/*
 * Draws a short burst of four star-shaped motes at the pet that spread, shrink and fade over 0.9
 * seconds of accumulated update time, then flags itself done. Each frame derives one alpha from
 * progress k and places every mote from its fixed random values.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.min
import kotlin.random.Random
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

// Short star burst near the pet.
class Sparkle : SceneObject() {
    private var t = 0f
    private val life = 0.9f
    /**
     * Per mote: x and y offsets in -0.45..0.45 and a size factor in 0..1, fixed at construction.
     */
    private val motes = Array(4) { floatArrayOf((Random.nextFloat() - 0.5f) * 0.9f,
        (Random.nextFloat() - 0.5f) * 0.9f, Random.nextFloat()) }

    override fun update(dt: Float) {
        t += dt
        if (t > life) done = true
    }

    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val k = t / life
        val s = min(w, h)
        val a = (220 * (1f - k) * ease((5f * k).coerceAtMost(1f))).toInt().coerceIn(0, 220)
        if (a <= 0) return
        for (m in motes) {
            // Offsets scale from 0.5× at the start to 1.5× at the end, so motes spread outward
            // while py also rises by 3% of height.
            val px = w * (PET_X + m[0] * 0.10f * (k + 0.5f))
            val py = h * (PET_Y - 0.02f + m[1] * 0.09f * (k + 0.5f) - 0.03f * k)
            val r = s * (0.006f + m[2] * 0.006f) * (1f - 0.5f * k)
            p.color = Color.argb(a, 255, 244, 210)
            canvas.drawCircle(px, py, r, p)
            // The cross arms need stroke style; FILL is set back after each mote so the next
            // mote's circle is filled.
            p.style = Paint.Style.STROKE
            p.strokeWidth = r * 0.6f
            canvas.drawLine(px - r * 2.4f, py, px + r * 2.4f, py, p)
            canvas.drawLine(px, py - r * 2.4f, px, py + r * 2.4f, p)
            p.style = Paint.Style.FILL
        }
    }
}
