package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

// A gentle ghost swipe that loops over the paper, teaching the discoverable
// gesture; it ends on its own after two passes.
class SwipeHint(private val cloth: Boolean = false) : SceneObject() {
    private var t = 0f
    private val loop = 1.3f
    private val life = loop * 2f   // play two passes

    override fun update(dt: Float) {
        t += dt
        if (t > life) done = true
    }

    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val s = min(w, h)
        val phase = (t % loop) / loop            // 0..1 progress of one stroke
        // Envelope: fade in, hold, fade out.
        val env = when {
            // The ghost fades in over the first 15% of each pass and out over the last 15%, so the
            // restart between passes is hidden.
            phase < 0.15f -> phase / 0.15f
            phase > 0.85f -> (1f - phase) / 0.15f
            else -> 1f
        }.coerceIn(0f, 1f)
        // Ghost stroke position at progress k.
        fun pt(k: Float): Pair<Float, Float> {
            val x = 0.18f + 0.64f * k
            // Cloth gives a small wave with two full periods around 0.55h. Otherwise the path is
            // an arch peaking at 0.40h mid-stroke.
            val y = if (cloth) 0.55f + 0.05f * sin(k * 6.2832f * 2f)
                    else 0.62f - 0.22f * sin(k * PI.toFloat())
            return w * x to h * y
        }
        // Draw trail up to current k with fading tail.
        val tail = 0.35f
        p.style = Paint.Style.STROKE
        p.strokeCap = Paint.Cap.ROUND
        // The trail starts one tail length behind the head, clamped at 0, so the tail is shorter
        // early in a pass.
        var k = (phase - tail).coerceAtLeast(0f)
        var prev = pt(k)
        while (k < phase) {
            // Steps are 0.02 of progress, with the last step clipped so the trail ends exactly at
            // the head.
            val nk = (k + 0.02f).coerceAtMost(phase)
            val cur = pt(nk)
            // Runs from 0 at the tail end to 1 at the head. For example, at phase 0.5 the segment
            // ending at nk = 0.15 gets 0 and the one ending at 0.5 gets 1.
            val fade = ((nk - (phase - tail)) / tail).coerceIn(0f, 1f)
            p.strokeWidth = s * 0.020f * fade
            p.color = Color.argb((200 * fade * env).toInt(), 255, 255, 255)
            canvas.drawLine(prev.first, prev.second, cur.first, cur.second, p)
            prev = cur
            k = nk
        }
        p.style = Paint.Style.FILL
        // Ghost fingertip.
        val head = pt(phase)
        p.color = Color.argb((110 * env).toInt(), 255, 255, 255)
        canvas.drawCircle(head.first, head.second, s * 0.050f, p)
        p.color = Color.argb((230 * env).toInt(), 255, 247, 230)
        canvas.drawCircle(head.first, head.second, s * 0.028f, p)
    }
}
