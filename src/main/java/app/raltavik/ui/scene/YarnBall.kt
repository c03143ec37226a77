/*
 * Draws a yarn ball that rolls across the scene at ground level below the pet over 1.6 s. It hops
 * with shrinking bounces, spins, and fades in its last quarter.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random

/** Yarn ball that rolls and hops across the scene. */
class YarnBall : SceneObject() {
    private var t = 0f
    private val life = 1.6f
    private val dir = if (Random.nextBoolean()) 1f else -1f

    override fun update(dt: Float) { t += dt; if (t > life) done = true }

    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val k = t / life
        val u = minOf(w, h)
        // At k = 0 the ball is at 0.08 of the width for dir 1, or 0.92 for dir -1. It then moves
        // 0.84 * ease(k) of the width toward the other side.
        val x = (0.5f - 0.42f * dir + 0.84f * dir * ease(k)) * w
        val ground = (PET_Y + 0.18f) * h
        // bouncy roll: hops
        val hop = abs(sin(k * 12f)) * u * 0.12f * (1f - 0.5f * k)
        val y = ground - hop
        // Alpha stays 255 until k = 0.75, then falls through ease over the final quarter.
        val a = (255 * (1f - ease((k - 0.75f).coerceAtLeast(0f) * 4f))).toInt().coerceIn(0, 255)
        val r = u * 0.045f
        canvas.save()
        // 900 degrees over the full life is two and a half turns. save and restore keep this
        // rotation off later draws.
        canvas.rotate(dir * k * 900f, x, y)
        p.color = Color.argb(a, 230, 150, 170)
        canvas.drawCircle(x, y, r, p)
        // yarn wrap stripes
        p.style = Paint.Style.STROKE
        p.strokeWidth = r * 0.16f
        p.color = Color.argb(a, 200, 110, 135)
        for (i in 0..2) canvas.drawArc(x - r, y - r, x + r, y + r, 120f * i, 200f, false, p)
        p.style = Paint.Style.FILL
        canvas.restore()
    }
}
