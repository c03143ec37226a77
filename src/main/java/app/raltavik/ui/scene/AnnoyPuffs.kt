/*
 * Draws three short-lived pink puffs that rise from a point up and to the right of the pet and
 * fade. Each puff gets a random sideways offset, a random start delay and a random size when the
 * object is created. From those, `draw` derives its own 0-to-1 progress from the shared clock `t`.
 * `update` only advances `t` and marks the object done once every puff has finished.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

// ANNOYANCE — three red puffs rising beside the pet and fading.
class AnnoyPuffs : SceneObject() {
    private var t = 0f
    private val life = 1.4f
    /**
     * Each row holds: a sideways offset of -0.07 to 0.07, a value of 0.6 to 1.1 that sets both the
     * start delay (times 0.8) and the sway phase, and a size factor of 0.8 to 1.2.
     */
    private val puffs = Array(3) {
        floatArrayOf(
            (Random.nextFloat() - 0.5f) * 0.14f,        // x offset
            0.6f + Random.nextFloat() * 0.5f,           // start delay / sway phase
            0.8f + Random.nextFloat() * 0.4f,           // size
        )
    }
    /**
     * The 0.4 s margin past `life` keeps the object alive a little after the puffs reach progress
     * 1.
     */
    override fun update(dt: Float) { t += dt; if (t > life + 0.4f) done = true }
    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val m = min(w, h)
        val baseX = (PET_X + 0.16f) * w
        val baseY = (PET_Y - 0.18f) * h
        for (pf in puffs) {
            // Progress runs from the puff's delay to `life`. For example, pf[1]=1.0 gives a delay
            // of 0.8 s and a span of 0.6 s, so t=1.1 gives lt=0.5. The delay is at most 0.88 s, so
            // the divisor stays positive.
            val lt = (t - pf[1] * 0.8f).coerceAtLeast(0f) / (life - pf[1] * 0.8f)
            if (lt <= 0f || lt >= 1f) continue
            val px = baseX + pf[0] * m * 0.18f + sin(t * 2.4f + pf[1] * 4f) * m * 0.012f
            val py = baseY - lt * m * 0.18f
            // Alpha ramps up over the first quarter of progress through `ease`, then fades with
            // 1-lt. At lt=0.5 that is 200×0.5×ease(1).
            val a = (200 * (1f - lt) * ease((4f * lt).coerceAtMost(1f))).toInt().coerceIn(0, 200)
            val r = 0.022f * m * pf[2]
            p.color = Color.argb(a, 252, 130, 130)
            // Two overlapping circles on top of a wider oval below them form one puff.
            canvas.drawCircle(px - r * 0.55f, py - r * 0.10f, r * 0.7f, p)
            canvas.drawCircle(px + r * 0.55f, py - r * 0.10f, r * 0.7f, p)
            canvas.drawOval(px - r * 0.65f, py - r * 0.05f, px + r * 0.65f, py + r * 0.55f, p)
        }
    }
}
