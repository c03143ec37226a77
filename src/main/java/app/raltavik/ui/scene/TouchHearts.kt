/*
 * Draws up to six pink hearts that drift upward from a touch point, given as fractions of the view
 * size, fading as they rise. Each heart's position and alpha come from the shared clock t minus
 * its own delay.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.random.Random

/** A shower of small hearts rising from a touch point. */
class TouchHearts(private val nx: Float, private val ny: Float, n: Int) : SceneObject() {
    private var t = 0f
    private val life = 1.3f
    /**
     * Clamping n to 1..6 means 0 still gives one heart and 10 gives six. Each heart gets a
     * sideways drift of up to ±0.05, a start delay up to 0.25 s and a scale from 0.8 to 1.2.
     */
    private val hs: Array<FloatArray> = Array(n.coerceIn(1, 6)) {
        // fx, delay, size
        floatArrayOf((Random.nextFloat() - 0.5f) * 0.10f, Random.nextFloat() * 0.25f, 0.8f + Random.nextFloat() * 0.4f)
    }

    /**
     * The 0.3 s margin covers the largest delay, so the latest heart ends at 1.55 s, before done
     * is set.
     */
    override fun update(dt: Float) { t += dt; if (t > life + 0.3f) done = true }

    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val u = minOf(w, h)
        for (hh in hs) {
            // Example: with a delay of 0.2 s at t = 0.85, k = 0.5, so the heart has risen u * 0.08
            // and its alpha is 120.
            val k = ((t - hh[1]) / life).coerceIn(0f, 1f)
            if (k <= 0f || k >= 1f) continue
            val x = (nx + hh[0] * k) * w
            val y = ny * h - u * 0.16f * k
            p.color = Color.argb((240 * (1f - k)).toInt().coerceIn(0, 240), 255, 110, 150)
            val s = u * 0.022f * hh[2]
            // heart = two circles + triangle
            canvas.drawCircle(x - s * 0.5f, y - s * 0.2f, s * 0.6f, p)
            canvas.drawCircle(x + s * 0.5f, y - s * 0.2f, s * 0.6f, p)
            val path = Path().apply { moveTo(x - s * 1.05f, y + s * 0.05f); lineTo(x, y + s * 1.15f); lineTo(x + s * 1.05f, y + s * 0.05f); close() }
            canvas.drawPath(path, p)
        }
    }
}
