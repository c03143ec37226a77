/*
 * Draws a butterfly by day or a pulsing firefly by night that drifts in from off-screen toward the
 * middle and wanders with layered sine waves. A random lifetime of 9–14 s, entry side, colour and
 * height are fixed at construction. `draw` turns the clock into a life fraction `k`. Entry easing
 * covers the first 20% of life, and fade-out covers the last 20%.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

// BUTTERFLY (day) / FIREFLY (night) — flutters in from one side, wanders
// around the middle of the sky and fades out near the end of its life.
class Butterfly(private val night: Boolean = false) : SceneObject() {
    private var t = 0f
    private val life = 9f + Random.nextFloat() * 5f
    private val fromLeft = Random.nextBoolean()
    /**
     * Picks one of four RGB triples at random. Only the day branch uses it.
     */
    private val hue = arrayOf(intArrayOf(255, 170, 90), intArrayOf(120, 190, 255),
        intArrayOf(255, 130, 200), intArrayOf(180, 140, 255)).let { it[Random.nextInt(it.size)] }
    /**
     * The vertical base is between 0.28 and 0.52 of the height.
     */
    private val baseY = 0.28f + Random.nextFloat() * 0.24f
    override fun update(dt: Float) { t += dt; if (t > life) done = true }
    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val k = t / life
        // With life=10 s, t=1 gives k=0.1 and entry=ease(0.5); entry reaches full at k=0.2.
        val entry = ease((k * 5f).coerceAtMost(1f))
        // This stays at 1 until k=0.8, then falls. At k=0.9 it is 1-ease(0.5).
        val exit = 1f - ease(((k - 0.8f) * 5f).coerceIn(0f, 1f))
        // The start is 0.1 of the width beyond the chosen edge, so the insect begins off-screen.
        val x0 = if (fromLeft) -0.1f else 1.1f
        val x1 = 0.5f
        val nx = x0 + (x1 - x0) * entry + sin(t * 1.3f) * 0.12f
        val ny = baseY + sin(t * 2.1f) * 0.06f + cos(t * 0.9f) * 0.03f
        val px = nx * w; val py = ny * h
        val m = min(w, h)
        val a = (235 * exit).toInt().coerceIn(0, 235)
        if (night) {
            val pulse = 0.5f + 0.5f * sin(t * 6f)
            // A new gradient centred on the current position is built every frame, because the
            // position moves each frame.
            p.shader = RadialGradient(px, py, m * 0.04f, intArrayOf(Color.argb((a * pulse).toInt(), 200, 255, 160), Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
            canvas.drawCircle(px, py, m * 0.04f, p)
            // Clearing the shader before the core dot makes the dot use the flat colour that
            // follows.
            p.shader = null
            p.color = Color.argb(a, 230, 255, 190)
            canvas.drawCircle(px, py, 0.008f * m, p)
        } else {
            val flap = abs(sin(t * 18f))
            // `flap` swings between 0 and 1, so the wing size ranges from 0.012·m to 0.028·m.
            val wing = m * (0.016f * flap + 0.012f)
            p.color = Color.argb(a, hue[0], hue[1], hue[2])
            canvas.drawOval(px - wing * 1.8f, py - wing, px - wing * 0.1f, py + wing * 1.4f, p)
            canvas.drawOval(px + wing * 0.1f, py - wing, px + wing * 1.8f, py + wing * 1.4f, p)
            p.color = Color.argb(a, 40, 30, 30)
            canvas.drawRect(px - m * 0.002f, py - wing, px + m * 0.002f, py + wing, p)
        }
    }
}
