/*
 * Drops either a leaf or a pebble to one side of the pet over 0.7 s with a small bounce. It rests
 * there and fades during the last 0.8 s of a 3.4 s life. The side and kind are chosen at random at
 * construction. `draw` computes the height through `bounce` and draws the chosen shape.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

// FORAGED — a leaf (stylized) or a tiny pebble drops beside the pet,
// plopping with a small bounce, then fades.
class Foraged : SceneObject() {
    private var t = 0f
    private val life = 3.4f
    private val side = if (Random.nextBoolean()) 1f else -1f
    private val kind = Random.nextInt(2) // 0 leaf, 1 pebble
    override fun update(dt: Float) { t += dt; if (t > life) done = true }
    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val m = min(w, h)
        // The object lands 0.20 of the width left or right of the pet. It falls from 0.05 above
        // the pet to 0.16 below it.
        val restX = (PET_X + side * 0.20f) * w
        val restY = (PET_Y + 0.16f) * h
        val startY = (PET_Y - 0.05f) * h
        val dropT = 0.7f
        val y = if (t < dropT) {
            val k = t / dropT
            startY + (restY - startY) * bounce(k)
        } else restY
        // At t=3.0 this gives 1-(0.4/0.8)=0.5, so alpha is 115.
        val fade = if (t > life - 0.8f) (1f - (t - (life - 0.8f)) / 0.8f) else 1f
        val a = (230 * fade).toInt().coerceIn(0, 230)
        val r = 0.022f * m
        if (kind == 0) { // leaf
            // Save and restore limit the 25° tilt to the leaf. The leaf rotates about its own
            // centre, toward the side it fell on.
            canvas.save()
            canvas.rotate(side * 25f, restX, y)
            p.color = Color.argb(a, 120, 180, 110)
            canvas.drawOval(restX - r, y - r * 0.5f, restX + r, y + r * 0.5f, p)
            p.color = Color.argb(a, 90, 140, 85)
            p.style = Paint.Style.STROKE; p.strokeWidth = 0.14f * r
            canvas.drawLine(restX - r, y, restX + r, y, p)
            p.style = Paint.Style.FILL
            canvas.restore()
        } else { // pebble
            p.color = Color.argb(a, 150, 150, 160)
            canvas.drawCircle(restX, y, r * 0.8f, p)
            // A smaller circle at half alpha, offset up and left, adds a highlight.
            p.color = Color.argb((a * 0.5f).toInt(), 255, 255, 255)
            canvas.drawCircle(restX - r * 0.25f, y - r * 0.25f, r * 0.25f, p)
        }
    }
    /**
     * The input and output both run from 0 to 1. The first 70% is a straight fall. The rest lifts
     * back up by up to 12% and returns to 1. For example, x=0.85 gives k=0.5 and an output of
     * 0.88.
     */
    private fun bounce(x: Float): Float {
        // simple single damped bounce: fall then one small rebound
        return if (x < 0.7f) {
            x / 0.7f
        } else {
            val k = (x - 0.7f) / 0.3f
            1f - sin(k * PI.toFloat()) * 0.12f
        }
    }
}
