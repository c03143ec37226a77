/*
 * Draws five hearts rising from the pet, launched 0.12 s apart, swaying and fading; update only
 * advances the clock and flags done, and draw derives everything from it.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.sin
import kotlin.random.Random

/** Rising floating hearts — pet feel. */
class Hearts : SceneObject() {
    private var elapsed = 0f
    private val life = 2.4f
    /**
     * Per heart: x offset in [-0.2, 0.2), sway phase in [0, 1), size scale in [0.8, 1.2).
     */
    private val hearts = Array(5) { floatArrayOf(
        (Random.nextFloat() - 0.5f) * 0.4f, Random.nextFloat(),
        0.8f + Random.nextFloat() * 0.4f) }

    override fun update(dt: Float) {
        // Ends after the last heart's life: 2.4 + 4 × 0.12 = 2.88 s.
        elapsed += dt; if (elapsed > life + (hearts.size - 1) * 0.12f) done = true
    }

    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val s = minOf(w, h)
        for ((i, hh) in hearts.withIndex()) {
            // At elapsed 1.2 s, heart 0 has t = 0.5 and heart 4 has t = 0.3.
            val t = ((elapsed - i * 0.12f).coerceAtLeast(0f)) / life
            if (t >= 1f || t <= 0f) continue
            val px = (PET_X + 0.04f) * w + hh[0] * s * 0.2f +
                sin(t * 6f + hh[1] * 6f) * s * 0.03f
            val py = (PET_Y - 0.05f) * h - t * s * 0.32f
            val a = (230 * (1f - t) * ease((t * 4f).coerceAtMost(1f)))
                .toInt().coerceIn(0, 230)
            p.color = Color.argb(a, 232, 120, 150)
            heart(canvas, p, px, py, 0.028f * s * hh[2])
        }
    }

    /**
     * Two circles make the lobes and a downward triangle the tip, all drawn with p's current
     * style.
     */
    private fun heart(canvas: Canvas, p: Paint, x: Float, y: Float, r: Float) {
        canvas.drawCircle(x - r * 0.5f, y - r * 0.2f, r * 0.6f, p)
        canvas.drawCircle(x + r * 0.5f, y - r * 0.2f, r * 0.6f, p)
        val path = Path().apply {
            moveTo(x - r * 1.05f, y + r * 0.05f)
            lineTo(x, y + r * 1.15f)
            lineTo(x + r * 1.05f, y + r * 0.05f)
            close()
        }
        canvas.drawPath(path, p)
    }
}
