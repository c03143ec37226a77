/*
 * Draws six zigzag marks around the pet that each appear after a random delay, wobble, drift
 * sideways and fade, all ending by 1.4 s; the object flags done 0.4 s after that.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

// Squiggle giggle marks around the pet.
class TickleMarks : SceneObject() {
    private var t = 0f
    private val life = 1.4f
    /**
     * Per mark: x offset in -0.45..0.45, delay fraction 0..0.6, wobble phase, and drift direction
     * ±1.
     */
    private val marks = Array(6) { floatArrayOf((Random.nextFloat() - 0.5f) * 0.9f,
        Random.nextFloat() * 0.6f, Random.nextFloat() * 6.28f, if (Random.nextBoolean()) 1f else -1f) }

    override fun update(dt: Float) { t += dt; if (t > life + 0.4f) done = true }

    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val s = min(w, h)
        val cy = h * (PET_Y - 0.04f)
        p.style = Paint.Style.STROKE
        p.strokeWidth = s * 0.006f
        p.strokeCap = Paint.Cap.ROUND
        for (m in marks) {
            // The delay m[1]·0.5 also shortens the duration, so every mark ends at t = life: m[1]
            // = 0.4 gives lt = (t - 0.2)/1.2, which is 0.5 at t = 0.8.
            val lt = (t - m[1] * 0.5f).coerceAtLeast(0f) / (life - m[1] * 0.5f)
            if (lt <= 0f || lt >= 1f) continue
            val x = w * (PET_X + m[0] * 0.18f) + m[3] * lt * s * 0.04f
            val y = cy + sin(lt * 6f + m[2]) * s * 0.018f
            p.color = Color.argb((180 * (1f - lt) * ease((4f * lt).coerceAtMost(1f))).toInt().coerceIn(0, 180),
                240, 220, 140)
            // wobbly zigzag mark
            val w2 = s * 0.04f
            // Three segments form a zigzag spanning ±0.04·s horizontally and ±0.012·s vertically.
            canvas.drawLine(x - w2, y - s * 0.012f, x - s * 0.015f, y + s * 0.012f, p)
            canvas.drawLine(x - s * 0.015f, y + s * 0.012f, x + s * 0.015f, y - s * 0.012f, p)
            canvas.drawLine(x + s * 0.015f, y - s * 0.012f, x + w2, y + s * 0.012f, p)
        }
        p.style = Paint.Style.FILL
    }
}
