/*
 * Shows the combo count as "×N" at a normalized position. The text grows slightly, rises 0.09 of
 * the height and fades over 0.9 s.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.min

// The "×N" counter that pops, floats up and fades.
class ComboPop(private val nx: Float, private val ny: Float, private val count: Int) : SceneObject() {
    private var t = 0f
    private val life = 0.9f
    override fun update(dt: Float) { t += dt; if (t > life) done = true }
    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val k = t / life
        val m = min(w, h)
        // A squared fade stays bright longer: at k=0.5 alpha is 191, and it reaches 0 at k=1.
        val a = (255 * (1f - k * k)).toInt().coerceIn(0, 255)
        p.color = Color.argb(a, 255, 226, 130)
        // The text size grows to 1.25× over the first quarter of life, then holds.
        p.textSize = 0.075f * m * (1f + 0.25f * ease((4f * k).coerceAtMost(1f)))
        p.textAlign = Paint.Align.CENTER
        p.isFakeBoldText = true
        canvas.drawText("×$count", nx * w, (ny - 0.09f * k) * h, p)
        // The bold and alignment settings are reset because the same Paint is passed on to other
        // draws.
        p.isFakeBoldText = false
        p.textAlign = Paint.Align.LEFT
    }
}
