/*
 * Draws a corner cobweb whose opacity rises toward full while it is active. After `dismiss` it
 * falls to zero, and only then is the object marked done. Until `dismiss` is called, the object
 * never finishes. Each frame rebuilds seven straight spokes from the top-left corner and four
 * sagging rings across them.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

// A cobweb spun in the top-left corner; fades in and stays until dismiss()
// fades it out.
class Cobweb : SceneObject() {
    private var alpha = 0f
    private var fadingOut = false
    fun dismiss() { fadingOut = true }
    override fun update(dt: Float) {
        // Fading in at 0.7 per second takes about 1.4 s to reach full opacity. Fading out at 0.9
        // per second takes about 1.1 s.
        alpha = if (fadingOut) (alpha - dt * 0.9f).coerceAtLeast(0f) else (alpha + dt * 0.7f).coerceAtMost(1f)
        if (fadingOut && alpha <= 0f) done = true
    }
    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        if (alpha <= 0f) return
        val a = (alpha * 150).toInt().coerceIn(0, 150)
        val ax = 0f; val ay = 0f
        val r = min(w, h) * 0.40f
        p.style = Paint.Style.STROKE
        p.strokeWidth = min(w, h) * 0.0045f
        p.color = Color.argb(a, 225, 230, 240)
        val spokes = 6
        // The loop covers 0..6 inclusive, giving seven spokes 15° apart. Sine is used for x and
        // cosine for y, so i=0 points straight down and i=6 points straight right.
        for (i in 0..spokes) { // evenly spread across the corner quadrant
            val ang = (i.toFloat() / spokes) * (PI.toFloat() / 2f)
            canvas.drawLine(ax, ay, ax + sin(ang) * r, ay + cos(ang) * r, p)
        }
        for (ring in 1..4) { // arc the strands slightly — a hand-spun look
            // The outermost ring, ring 4, sits at about 0.93·r, just inside the spoke ends.
            val rr = r * ring / 4.3f
            val path = Path()
            for (i in 0..spokes) {
                val ang = (i.toFloat() / spokes) * (PI.toFloat() / 2f)
                // The sag is 1 at both end spokes and 0.86 at the middle spoke (i=3), which pulls
                // each ring inward between the edges.
                val sag = 1f - sin(i.toFloat() / spokes * PI.toFloat()) * 0.14f
                val x = ax + sin(ang) * rr * sag; val y = ay + cos(ang) * rr * sag
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            canvas.drawPath(path, p)
        }
        p.style = Paint.Style.FILL
    }
}
