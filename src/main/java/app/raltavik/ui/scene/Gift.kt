/*
 * Animates a gift purely as a function of elapsed time: `update` only advances `t` and marks the
 * object done, and `draw` derives the phase (falling, sitting, opening), position, squash, lid
 * motion, fade and confetti from `t` alone. The phases run back to back for `dropDur`, `sitDur`
 * and `openDur` seconds.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/** Dárek, který spadne shora, chvíli se pohupuje a pak se otevře s konfetami. */
class Gift : SceneObject() {
    private var t = 0f
    private val restX = 0.71f
    private val restY = 0.66f
    private val dropDur = 1.1f
    private val sitDur = 4.2f
    private val openDur = 1.3f
    /**
     * Each row holds a horizontal spread in -0.5..0.5, an upward offset in -1.3..-0.3, a start
     * angle in radians and a colour seed in 0..1 read by `confColor`.
     */
    private val confetti: Array<FloatArray> =
        Array(12) { floatArrayOf(Random.nextFloat() - 0.5f, -0.3f - Random.nextFloat(), Random.nextFloat() * 6.28f, Random.nextFloat()) }

    override fun update(dt: Float) {
        // Done after 1.1 + 4.2 + 1.3 = 6.6 s.
        t += dt; if (t > dropDur + sitDur + openDur) done = true
    }

    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val s = minOf(w, h) * 0.14f
        val cx = restX * w; val restYpx = restY * h
        val cy: Float; val squash: Float
        if (t < dropDur) {
            val k = t / dropDur; val eased = bounceOut(k)
            // Starts 0.15·h above the top edge and lands exactly on `restYpx`, because
            // `bounceOut(1)` returns 1.
            cy = -0.15f * h + (restYpx + 0.15f * h) * eased
            // Squash applies only in the last quarter of the drop. For example, k = 0.9 gives
            // sin(0.9π) ≈ 0.31, so squash ≈ 1.056.
            squash = 1f + sin(k * PI.toFloat()) * 0.18f * (if (k > 0.75f) 1f else 0f)
        } else if (t < dropDur + sitDur) {
            cy = restYpx; squash = 1f + sin((t - dropDur) * 3.2f) * 0.03f
        } else {
            cy = restYpx; squash = 1f
        }
        val opening = t >= dropDur + sitDur
        val op = if (opening) ((t - dropDur - sitDur) / openDur).coerceIn(0f, 1f) else 0f
        // Fades with eased opening progress; at full opacity 0 nothing is drawn.
        val alpha = (255 * (1f - ease(op))).toInt().coerceIn(0, 255)
        if (alpha <= 0) return

        // Multiplying the width and dividing the height by the same factor keeps the box area
        // constant.
        val bodyW = s * squash; val bodyH = s / squash
        p.color = Color.argb(alpha, 214, 92, 108)
        rrect(canvas, p, cx - bodyW / 2, cy - bodyH * 0.55f, cx + bodyW / 2, cy + bodyH * 0.5f, s * 0.12f)
        p.color = Color.argb(alpha, 232, 120, 134)
        val lidLift = op * s * 0.9f; val lidTilt = op * 32f
        // The lid pivots around the centre of its lifted lower edge, so tilt and lift grow
        // together.
        canvas.save(); canvas.rotate(lidTilt, cx, cy - bodyH * 0.55f - lidLift)
        rrect(canvas, p, cx - bodyW * 0.58f, cy - bodyH * 0.72f - lidLift, cx + bodyW * 0.58f, cy - bodyH * 0.5f - lidLift, s * 0.1f)
        canvas.restore()
        p.color = Color.argb(alpha, 246, 214, 120)
        canvas.drawRect(cx - bodyW * 0.08f, cy - bodyH * 0.55f, cx + bodyW * 0.08f, cy + bodyH * 0.5f, p)
        if (!opening) {
            p.style = Paint.Style.STROKE
            p.strokeWidth = 0.09f * s
            val bob = sin(t * 3f) * s * 0.03f
            canvas.drawArc(cx - s * 0.32f, cy - bodyH * 0.78f + bob, cx + s * 0.02f, cy - bodyH * 0.5f + bob, 120f, 260f, false, p)
            canvas.drawArc(cx - s * 0.02f, cy - bodyH * 0.78f + bob, cx + s * 0.32f, cy - bodyH * 0.5f + bob, 160f, 260f, false, p)
            p.style = Paint.Style.FILL
        }
        if (opening) {
            for (c in confetti) {
                val spread = op
                val px = cx + c[0] * s * 3.0f * spread
                // The spread² term pulls confetti downward late in the opening, like gravity.
                val py = cy - bodyH * 0.4f + c[1] * s * 2.4f * spread + spread * spread * s * 3.2f
                // The colour's alpha is the box fade times (1 − op), so confetti vanishes faster
                // than the box.
                p.color = confColor(c[3], (alpha * (1f - op)).toInt().coerceIn(0, 255))
                canvas.save(); canvas.rotate(c[2] * 57f + 300f * op, px, py)
                canvas.drawRect(px - s * 0.06f, py - s * 0.06f, px + s * 0.06f, py + s * 0.06f, p)
                canvas.restore()
            }
        }
    }

    /**
     * Piecewise parabolas with a rising floor: 0.75, 0.9375 and 0.984375, each a smaller bounce.
     */
    private fun bounceOut(x: Float): Float {
        val n1 = 7.5625f; val d1 = 2.75f
        var v = x
        return when {
            v < 1 / d1 -> n1 * v * v
            v < 2 / d1 -> { v -= 1.5f / d1; n1 * v * v + 0.75f }
            v < 2.5f / d1 -> { v -= 2.25f / d1; n1 * v * v + 0.9375f }
            else -> { v -= 2.625f / d1; n1 * v * v + 0.984375f }
        }
    }

    private fun confColor(seed: Float, a: Int) =
        when ((seed * 5).toInt()) {
            0 -> Color.argb(a, 246, 214, 120)
            1 -> Color.argb(a, 232, 120, 134)
            2 -> Color.argb(a, 140, 200, 180)
            3 -> Color.argb(a, 150, 170, 240)
            else -> Color.argb(a, 255, 255, 255)
        }
}
