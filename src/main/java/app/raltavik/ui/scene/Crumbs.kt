/*
 * Scatters eight crumb dots around the pet over 2.2 s. Each dot spreads outward, sinks under a
 * quadratic drop and fades. Every crumb's direction, brightness weight and size are random and
 * fixed at construction.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.min
import kotlin.random.Random

// CRUMBS — a few crumb flecks scatter near the pet, fall and fade.
class Crumbs : SceneObject() {
    private var t = 0f
    private val life = 2.2f
    /**
     * The first value spans -0.45 to 0.45. The second spans -0.63 to 0.27, so most crumbs head
     * upward at first. The last two values weight brightness and radius.
     */
    private val bits = Array(8) {
        floatArrayOf((Random.nextFloat() - 0.5f) * 0.9f, (Random.nextFloat() - 0.7f) * 0.9f,
            Random.nextFloat(), Random.nextFloat())
    }
    override fun update(dt: Float) { t += dt; if (t > life) done = true }
    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val k = t / life
        val a = (200 * (1f - k)).toInt().coerceIn(0, 200)
        val ox = PET_X * w; val oy = (PET_Y - 0.03f) * h; val m = min(w, h)
        for (b in bits) {
            val px = ox + b[0] * m * 0.12f * (0.4f + k)
            // The spread factor grows with k, and the k² term adds a fall of up to 0.06·m by the
            // end.
            val py = oy + b[1] * m * 0.10f * (0.3f + k) + k * k * m * 0.06f
            // Each crumb shows 60–100% of the shared alpha, based on its brightness weight.
            p.color = Color.argb((a * (0.6f + 0.4f * b[2])).toInt(), 244, 206, 140)
            canvas.drawCircle(px, py, m * (0.006f + 0.008f * b[3]), p)
        }
    }
}
