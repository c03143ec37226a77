/*
 * Keeps a single fly buzzing near the pet along a wobbling path with flapping wing strokes. It
 * fades in right away and only fades out after `dismiss`, at which point `update` marks it done.
 * Its clock keeps running throughout, so the path stays continuous.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

// FLY — one erratic fly hovering near the pet until dismiss() fades it out.
class Fly : SceneObject() {
    private var alpha = 0f
    private var fadingOut = false
    private var t = 0f
    /**
     * A random phase of about 0 to 2π keeps separate flies from tracing the same path.
     */
    private val seed = Random.nextFloat() * 6.28f
    fun dismiss() { fadingOut = true }
    override fun update(dt: Float) {
        t += dt
        // Fading in at 1.2 per second takes about 0.83 s. Fading out at 1.4 per second takes about
        // 0.71 s.
        alpha = if (fadingOut) (alpha - dt * 1.4f).coerceAtLeast(0f) else (alpha + dt * 1.2f).coerceAtMost(1f)
        if (fadingOut && alpha <= 0f) done = true
    }
    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        if (alpha <= 0f) return
        // irregular hovering path near the pet
        val cx = PET_X + sin(t * 1.7f + seed) * 0.16f + sin(t * 5.3f) * 0.05f
        // Each axis mixes a slow wide sine with a fast small one. This keeps the fly within about
        // 0.21 of the width and 0.14 of the height around its centre.
        val cy = PET_Y - 0.14f + sin(t * 2.3f + seed * 1.3f) * 0.10f + cos(t * 6.1f) * 0.04f
        val px = cx * w; val py = cy * h
        val m = min(w, h)
        val r = 0.011f * m
        // The style is set explicitly because the shared Paint may arrive in STROKE mode.
        p.style = Paint.Style.FILL
        p.color = Color.argb((alpha * 235).toInt().coerceIn(0, 235), 20, 20, 24)
        canvas.drawCircle(px, py, r, p)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 0.5f * r
        p.color = Color.argb((alpha * 120).toInt().coerceIn(0, 120), 200, 205, 220)
        // The fast 40 rad/s sine moves both wing tips up and down by up to 1.6·r.
        val flap = sin(t * 40f) * r * 1.6f
        canvas.drawLine(px, py, px - r * 1.8f, py - flap, p)
        canvas.drawLine(px, py, px + r * 1.8f, py - flap, p)
        p.style = Paint.Style.FILL
    }
}
