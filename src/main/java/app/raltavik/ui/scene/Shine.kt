/*
 * Places four sparkles at random spots in the upper part of the view, then grows, spins and fades
 * them over one second before marking itself done.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.min
import kotlin.random.Random

/** Four white sparkles that fade out over one second. */
class Shine : SceneObject() {
    private val life = 1f; private var t = 0f
    /**
     * Each entry holds an x fraction, a y fraction up to 0.7, and a starting rotation in radians.
     */
    private val pts = Array(4) { floatArrayOf(Random.nextFloat(), Random.nextFloat() * 0.7f, Random.nextFloat() * 6.28f) }
    override fun update(dt: Float) { t += dt; if (t > life) done = true }
    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val k = t / life
        val s = min(w, h)
        // Alpha falls from 230 to 0. The clamp matters once t passes life: at k = 1.02 the raw
        // value is -4.6, which becomes 0.
        p.color = Color.argb((230 * (1f - k)).toInt().coerceIn(0, 230), 255, 255, 255)
        pts.forEach { pt ->
            val x = (pt[0] * .7f + .15f) * w
            val y = (pt[1] + .12f) * h
            // The size eases up to full by k = 1/3, then shrinks linearly, ending at 60% (s·0.018)
            // at k = 1.
            val sz = s * .03f * ease((k * 3f).coerceAtMost(1f)) * (1f - k * .4f)
            canvas.save(); canvas.rotate(Math.toDegrees((pt[2] + k * 3f).toDouble()).toFloat(), x, y)
            // This draws a four-point star: tips at distance sz, with inner corners at 0.28·sz on
            // the diagonals.
            val path = Path().apply {
                moveTo(x, y - sz); lineTo(x + sz * .28f, y - sz * .28f); lineTo(x + sz, y)
                lineTo(x + sz * .28f, y + sz * .28f); lineTo(x, y + sz); lineTo(x - sz * .28f, y + sz * .28f)
                lineTo(x - sz, y); lineTo(x - sz * .28f, y - sz * .28f); close()
            }
            canvas.drawPath(path, p); canvas.restore()
        }
    }
}
