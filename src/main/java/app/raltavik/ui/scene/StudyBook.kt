/*
 * Draws a floating, bobbing book that fades in by itself and fades out only after dismiss(),
 * flagging done once fully transparent. update drives the fade, the bob clock and a page-flip
 * timer; draw reads that alpha and flip state to render a glow, then the rotated book, an optional
 * turning page and text marks.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

// A small floating book whose pages flip now and then.
class StudyBook : SceneObject() {
    private var alpha = 0f
    private var fadingOut = false
    private var t = 0f
    /**
     * Flip progress: -1 means no flip is running, 0..1 while a page turns.
     */
    private var flip = -1f
    /**
     * Time of the next flip; the first comes 6 seconds after creation.
     */
    private var nextFlipAt = 6f

    fun dismiss() { fadingOut = true }

    override fun update(dt: Float) {
        t += dt
        // Fade-in reaches 1 after about 1.1 s; fade-out starts from the current alpha, so
        // dismissing during fade-in ends sooner.
        alpha = if (fadingOut) (alpha - 1.2f * dt).coerceAtLeast(0f)
                else (alpha + 0.9f * dt).coerceAtMost(1f)
        if (fadingOut && alpha <= 0f) done = true
        if (flip < 0f && t >= nextFlipAt) flip = 0f
        if (flip >= 0f) {
            flip += 2.2f * dt
            // A flip lasts about 0.45 s at 2.2 per second, then the next is scheduled 5 to 10 s
            // later.
            if (flip >= 1f) { flip = -1f; nextFlipAt = t + 5f + Random.nextFloat() * 5f }
        }
    }

    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        if (alpha <= 0f) return
        val s = min(w, h)
        val cx = w * (PET_X - 0.24f)
        val cy = h * (PET_Y + 0.02f) + sin(t * 0.8f) * s * 0.01f
        val bw = s * 0.16f; val bh = s * 0.12f
        val a = (alpha * 255).toInt().coerceIn(0, 255)
        // hovering glow
        p.shader = RadialGradient(cx, cy, bw * 1.6f,
            intArrayOf(Color.argb((alpha * 60).toInt(), 255, 230, 170), Color.TRANSPARENT),
            null, Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, bw * 1.6f, p)
        // Cleared so the solid fills below use their color instead of the gradient.
        p.shader = null
        canvas.save()
        // Every book part is rotated 12° counter-clockwise about the book center until the
        // matching restore at the end of draw.
        canvas.rotate(-12f, cx, cy)
        // cover
        p.color = Color.argb(a, 150, 90, 70)
        rrect(canvas, p, cx - bw, cy - bh * 0.5f, cx, cy + bh * 0.5f, s * 0.010f)
        p.color = Color.argb(a, 160, 100, 80)
        rrect(canvas, p, cx, cy - bh * 0.5f, cx + bw, cy + bh * 0.5f, s * 0.010f)
        // pages
        p.color = Color.argb(a, 245, 240, 225)
        canvas.drawRect(cx - bw * 0.92f, cy - bh * 0.42f, cx + bw * 0.92f, cy + bh * 0.42f, p)
        // spine
        p.color = Color.argb(a, 120, 70, 55)
        canvas.drawRect(cx - bw * 0.03f, cy - bh * 0.5f, cx + bw * 0.03f, cy + bh * 0.5f, p)
        // flipping page: thin sliding rect
        if (flip >= 0f) {
            val fp = ease(flip)
            val px = cx - bw * 0.9f + fp * bw * 1.8f
            p.color = Color.argb((a * 0.9f).toInt(), 255, 252, 244)
            canvas.save()
            // Horizontal squash about the page: factor 1 at fp 0.5 and 0.3 at fp 0 or 1, so the
            // page looks edge-on at both ends of the turn.
            canvas.scale(1f - abs(fp - 0.5f) * 2f * 0.7f, 1f, px, cy)
            canvas.drawRect(px - bw * 0.02f, cy - bh * 0.4f, px + bw * 0.42f, cy + bh * 0.4f, p)
            canvas.restore()
        }
        // text smudges
        p.color = Color.argb((a * 0.4f).toInt(), 90, 90, 90)
        for (i in 0..2) {
            val ly = cy - bh * 0.22f + i * bh * 0.22f
            canvas.drawRect(cx + bw * 0.12f, ly, cx + bw * 0.8f, ly + bh * 0.05f, p)
            canvas.drawRect(cx - bw * 0.80f, ly, cx - bw * 0.12f, ly + bh * 0.05f, p)
        }
        canvas.restore()
    }
}
