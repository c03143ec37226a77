/*
 * Plays a two-phase dig beside the pet, chosen in draw from the single clock t. For 2 s a dome of
 * dirt shakes ever harder while three puffs bounce over it. Then for 1.4 s a star rises and grows
 * while seven sparkles spread out, and both fade. The object is done after 3.4 s.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** Digging up a treasure: a shaking mound with dirt puffs, then a star
 *  rises out of the ground with sparkles. */
class TreasureDig : SceneObject() {
    private var t = 0f
    private val digDur = 2.0f
    private val popDur = 1.4f
    /**
     * The dig spot is 0.16 of the width left or right of the pet, picked once per instance.
     */
    private val nx = PET_X + if (Random.nextBoolean()) 0.16f else -0.16f

    override fun update(dt: Float) { t += dt; if (t > digDur + popDur) done = true }

    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val u = minOf(w, h)
        val gx = nx * w
        val gy = (PET_Y + 0.20f) * h
        if (t < digDur) {
            // shaking mound of sand + dirt puffs
            val shake = sin(t * 40f) * u * 0.006f * (t / digDur)
            p.color = Color.argb(220, 0x78, 0x5C, 0x3C)
            val r = u * 0.045f
            // Sweeping 180 to 360 degrees with the centre included fills the top half of the oval,
            // a dome from gy - r/2 to gy + r/2.
            canvas.drawArc(gx - r + shake, gy - r * 0.5f, gx + r + shake, gy + r * 1.5f, 180f, 180f, true, p)
            for (i in 0..2) {
                val ph = t * 6f + i * 2f
                val bx = gx + sin(ph) * r * 1.6f
                // abs keeps each puff at or above gy.
                val by = gy - abs(sin(ph)) * r * 1.2f
                canvas.drawCircle(bx, by, r * 0.18f, p)
            }
        } else {
            val k = ((t - digDur) / popDur)
            val a = (255 * (1f - k)).toInt().coerceIn(0, 255)
            // star rising
            p.color = Color.argb(a, 255, 224, 120)
            val cy2 = gy - ease(k.coerceAtMost(1f)) * u * 0.14f
            star(canvas, p, gx, cy2, u * 0.03f * (0.6f + k))
            // sparkles
            for (i in 0..6) {
                val ang = i * 0.9f
                val d = ease(k) * u * 0.11f
                // Sparkle alpha is a * (1 - k), so sparkles fade faster than the star: at k = 0.5
                // the star has 127 and the sparkles 63.
                p.color = Color.argb((a * (1f - k)).toInt().coerceIn(0, 255), 255, 210, 140)
                canvas.drawCircle(gx + cos(ang) * d, gy + sin(ang) * d - d * 0.3f, u * 0.006f, p)
            }
        }
    }

    private fun star(c: Canvas, p: Paint, cx: Float, cy: Float, r: Float) {
        val path = Path()
        for (i in 0..9) {
            val rr = if (i % 2 == 0) r else r * 0.42f
            // Ten points alternate between the outer radius and 0.42 of it, every 36 degrees,
            // starting at -90 degrees so the first tip points up.
            val ang = PI.toFloat() * i / 5f - PI.toFloat() / 2f
            val x = cos(ang) * rr + cx; val y = sin(ang) * rr + cy
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        c.drawPath(path, p)
    }
}
