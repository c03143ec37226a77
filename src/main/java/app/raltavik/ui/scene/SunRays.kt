/*
 * Draws a brief burst of four light shafts from the top edge plus drifting dust, both under one
 * envelope over 1.6 seconds, after which it flags done.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

// Warm shafts pouring in and drifting motes.
class SunRays : SceneObject() {
    private var t = 0f
    private val life = 1.6f
    private val dust = Array(14) { floatArrayOf(Random.nextFloat(), Random.nextFloat(), Random.nextFloat()) }

    override fun update(dt: Float) { t += dt; if (t > life) done = true }

    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val k = t / life
        // The envelope rises until k = 1/3, holds, then falls from k = 0.6, the second ease
        // argument reaching 1 at k = 1.
        val env = ease((3f * k).coerceAtMost(1f)) *
            (1f - ease((k - 0.6f).coerceAtLeast(0f) * 2.5f))
        val a = (70 * env).toInt().coerceIn(0, 70)
        // shafts from top
        if (a > 0) {
            p.color = Color.argb(a, 255, 240, 200)
            for (i in 0..3) {
                val bx = w * (0.20f + i * 0.20f)
                val path = Path()
                path.moveTo(bx - w * 0.03f, 0f)
                path.lineTo(bx + w * 0.03f, 0f)
                // Each shaft is a trapezoid 6% of width wide at the top and 12% at 90% height,
                // leaning right; bases sit at 20, 40, 60 and 80% of width.
                path.lineTo(bx + w * 0.10f, h * 0.90f)
                path.lineTo(bx - w * 0.02f, h * 0.90f)
                path.close()
                canvas.drawPath(path, p)
            }
        }
        // drifting dust
        p.color = Color.argb((160 * env).toInt().coerceIn(0, 160), 255, 245, 220)
        val s = min(w, h)
        for (d in dust) {
            val px = w * d[0] + sin(t * 0.6f + d[2] * 6f) * s * 0.02f
            // Dust sinks 2% of height per second and wraps back to the top through the modulo.
            val py = h * ((d[1] + t * 0.02f) % 1f)
            canvas.drawCircle(px, py, s * (0.004f + d[2] * 0.004f), p)
        }
    }
}
