/*
 * Keeps a short queue of recent touch points, in fractions of the view size, and draws them as a
 * tapering, fading streak. add appends and caps the queue, update ages points and expires the
 * oldest, and draw strokes segments between consecutive points; cloth selects a wide soft streak
 * or a thin line with a glow.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.min
import kotlin.ranges.coerceIn

// The visible trail of a swipe: a fading streak of light under the finger.
class SwipeTrail {
    private class TrailPoint(val x: Float, val y: Float, var age: Float)
    private val pts = ArrayDeque<TrailPoint>()
    private val life = 0.28f
    var cloth = false   // cloth: wide soft streak; otherwise a thin line with a glow

    fun add(x: Float, y: Float) {
        pts.addLast(TrailPoint(x, y, 0f))
        // Holds at most 24 points, dropping the oldest first.
        while (pts.size > 24) pts.removeFirst()
    }

    fun clear() = pts.clear()
    val isEmpty: Boolean get() = pts.isEmpty()

    fun update(dt: Float) {
        for (p in pts) p.age += dt
        // Points are appended in time order and age equally, so expired ones are always at the
        // front.
        while (pts.isNotEmpty() && pts.first().age > life) pts.removeFirst()
    }

    fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        if (pts.size < 2) return
        val s = min(w, h)
        val list = pts.toList()
        p.style = Paint.Style.STROKE
        p.strokeCap = Paint.Cap.ROUND
        p.strokeJoin = Paint.Join.ROUND
        for (i in 1 until list.size) {
            val a0 = list[i]; val b0 = list[i - 1]
            // Example: 10 points, s = 1000, not cloth, fresh newest segment i = 9 gives width 1000
            // · 0.022 · 0.9 · 1 = 19.8 px.
            val k = i.toFloat() / list.size              // 0 oldest .. 1 newest
            val fade = (1f - a0.age / life).coerceIn(0f, 1f)
            val width = s * (if (cloth) 0.055f else 0.022f) * k * fade
            if (width <= 0.3f) continue
            p.strokeWidth = width
            val col = if (cloth) Color.argb((150 * fade).toInt(), 245, 250, 255)
                      else Color.argb((220 * fade).toInt(), 255, 255, 255)
            p.color = col
            canvas.drawLine(b0.x * w, b0.y * h, a0.x * w, a0.y * h, p)
            if (!cloth) {
                // wider faint glow around the thin line
                p.strokeWidth = width * 2.2f
                p.color = Color.argb((60 * fade).toInt(), 180, 230, 255)
                canvas.drawLine(b0.x * w, b0.y * h, a0.x * w, a0.y * h, p)
            }
        }
        p.style = Paint.Style.FILL
    }
}
