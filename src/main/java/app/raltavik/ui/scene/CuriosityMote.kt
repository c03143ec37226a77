/*
 * Raises one glowing mote from above the pet over 1.1 s. The mote drifts sideways by a random
 * amount, wobbles and fades. `draw` paints a radial glow first and then a solid core at the same
 * point.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

// CURIOSITY — a small light-mote rises from the pet and fades. Fast.
class CuriosityMote : SceneObject() {
    private var t = 0f
    private val life = 1.1f
    /**
     * Over the whole life this shifts the mote between -3% and 3% of the width.
     */
    private val drift = (Random.nextFloat() - 0.5f) * 0.06f
    override fun update(dt: Float) { t += dt; if (t > life) done = true }
    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val k = t / life
        val m = min(w, h)
        val px = (PET_X + 0.02f) * w + drift * w * k + sin(k * 7f) * m * 0.015f
        // The mote rises 0.22·m in total, with k driving the rise linearly.
        val py = (PET_Y - 0.12f) * h - k * m * 0.22f
        // Alpha eases in over the first quarter of life and is scaled down by 1-k, so it starts
        // and ends at 0.
        val a = (200 * (1f - k) * ease((4f * k).coerceAtMost(1f))).toInt().coerceIn(0, 200)
        p.shader = RadialGradient(px, py, m * 0.05f, intArrayOf(Color.argb(a, 200, 230, 255), Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
        canvas.drawCircle(px, py, m * 0.05f, p)
        // The shader is cleared so the core circle uses the flat colour rather than the gradient.
        p.shader = null
        p.color = Color.argb(a, 235, 245, 255)
        canvas.drawCircle(px, py, 0.012f * m, p)
    }
}
