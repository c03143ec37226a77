/*
 * Draws three small bubbles that rise and sway beside the pet, each starting 0.16 s after the one
 * before, and flags itself done after one second.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.min
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

// Little rising speech bubbles beside the pet.
class SpeechMotes : SceneObject() {
    private var t = 0f
    private val life = 1f
    override fun update(dt: Float) { t += dt; if (t > life) done = true }

    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val s = min(w, h)
        for (i in 0..2) {
            // d is this bubble's own age; unstarted bubbles are skipped, and since done comes at t
            // > 1 the third bubble (d = 0.68 then) is cut off partway up.
            val d = t - i * 0.16f
            if (d <= 0f) continue
            val k = (d / life).coerceAtMost(1f)
            if (k >= 1f) continue
            val px = w * (PET_X + 0.05f) + sin(d * 5f + i) * s * 0.02f + s * 0.015f * i
            val py = h * (PET_Y - 0.02f) - k * s * 0.14f
            p.color = Color.argb((180 * (1f - k) * ease((4f * k).coerceAtMost(1f))).toInt().coerceIn(0, 180), 235, 240, 250)
            canvas.drawCircle(px, py, s * 0.010f * (1f - 0.4f * k), p)
        }
    }
}
