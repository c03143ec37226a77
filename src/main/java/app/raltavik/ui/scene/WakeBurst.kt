/*
 * Draws a ring of ten short spokes just above the pet. The ring widens, turns slightly and fades
 * from alpha 200 to 0 over 0.6 s.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.cos
import kotlin.math.sin

/** Waking up sparkle ring around the pet's head. */
class WakeBurst : SceneObject() {
    private var t = 0f
    private val life = 0.6f

    override fun update(dt: Float) { t += dt; if (t > life) done = true }

    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val k = t / life
        val u = minOf(w, h)
        val cx = PET_X * w
        val cy = (PET_Y - 0.05f) * h
        p.color = Color.argb((200 * (1f - k)).toInt().coerceIn(0, 200), 0xFF, 0xE0, 0x96)
        p.style = Paint.Style.STROKE
        p.strokeWidth = u * 0.010f
        // Spokes run from 0.6 * r0 out to r0. r0 starts at u * 0.12 and widens by u * 0.18 *
        // ease(k).
        val r0 = u * 0.12f + u * 0.18f * ease(k)
        for (i in 0 until 10) {
            // Adding k turns the whole ring by up to one radian over its life.
            val ang = i * (6.2831855f / 10f) + k
            canvas.drawLine(cx + cos(ang) * r0 * 0.6f, cy + sin(ang) * r0 * 0.6f,
                       cx + cos(ang) * r0, cy + sin(ang) * r0, p)
        }
        p.style = Paint.Style.FILL
    }
}
