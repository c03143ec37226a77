package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

/**
 * Dirt smears on the glass that the user wipes away with swipes.
 * A blob counts as clean once its wipe reaches 0.8; it then fades out
 * on its own and is removed.
 */
class Grime : SceneObject() {

    /**
     * Blob centre and radius are fractions of the view: the centre scales by width and height, the
     * radius by the shorter side.
     */
    private class Blob(
        val nx: Float,
        val ny: Float,
        val r: Float,
        val hueSeed: Int,
    ) {
        /** 0 = fresh, 1 = wiped. */
        var wipe = 0f
        var smear = 0f

        val cleanEnough: Boolean get() = wipe >= 0.8f
    }

    private val blobs = ArrayList<Blob>()
    private var target = 0

    fun dirtyCount(): Int = blobs.count { !it.cleanEnough }

    fun setTarget(n: Int) {
        target = n.coerceIn(0, 9)
        while (blobs.size < target) {
            val i = blobs.size
            // Seeded by index, so blob i always gets the same spot and size whenever it is
            // rebuilt.
            val r = Random(i * 131 + 24301)
            var nx = 0.09f + r.nextFloat() * 0.82f
            var ny = 0.08f + r.nextFloat() * 0.66f
            // keep blobs off the pet's face
            val dx = nx - PET_X
            val dy = ny - PET_Y
            // A blob closer than 0.2 to the pet is pushed out to an ellipse of 0.30 by 0.26 around
            // it, keeping its direction.
            if (dx * dx + dy * dy < 0.2f * 0.2f) {
                // A blob exactly on the pet's centre has no direction, so a fixed angle is used.
                val a = if (dx == 0f && dy == 0f) 0.7f else atan2(dy, dx)
                nx = PET_X + cos(a) * 0.30f
                ny = PET_Y + sin(a) * 0.26f
            }
            blobs += Blob(nx.coerceIn(0.05f, 0.95f), ny.coerceIn(0.05f, 0.80f), 0.045f + r.nextFloat() * 0.04f, i)
        }
        // A target of zero marks every blob fully wiped, so update() removes them once their
        // streaks fade and then sets done.
        if (target == 0) blobs.forEach { if (it.wipe < 1f) it.wipe = 1f }
    }

    fun hitTest(nx: Float, ny: Float): Boolean =
        dirtyCount() > 0 && blobs.any { !it.cleanEnough && dist(nx, ny, it.nx, it.ny) < it.r * 2.2f }

    /**
     * Wipes every dirty blob the slash crosses and returns how many became
     * clean. A short uncommitted tap only brings a blob close to clean.
     */
    fun swipe(s: Slash): Int {
        if (dirtyCount() == 0) return 0
        var got = 0
        for (b in blobs) {
            if (!b.cleanEnough && s.distTo(b.nx, b.ny) <= b.r * 1.45f) {
                if (s.committed || s.len >= 0.015f) {
                    // This lands exactly on the 0.8 threshold. update() then fades wipe to 1 in
                    // about 0.17 s, while the streak takes about 0.56 s.
                    b.wipe = 0.8f
                    b.smear = 1f
                    got++
                } else {
                    // a tap: nearly clean, but not counted as wiped
                    b.wipe = (b.wipe + 0.18f).coerceAtMost(0.79f)
                    b.smear = 1f
                }
            }
        }
        return got
    }

    /** Position of the last clean blob the slash crossed, or null. */
    fun lastWipedPoint(s: Slash): Pair<Float, Float>? =
        blobs.lastOrNull { it.cleanEnough && s.distTo(it.nx, it.ny) <= it.r * 1.6f }?.let { it.nx to it.ny }

    fun fullyGone(): Boolean = blobs.all { it.wipe >= 1f }

    override fun update(dt: Float) {
        for (b in blobs) {
            if (b.smear > 0f) b.smear = (b.smear - dt * 1.8f).coerceAtLeast(0f)
            if (b.cleanEnough && b.wipe < 1f) b.wipe = (b.wipe + dt * 1.2f).coerceAtMost(1f)
        }
        // A blob is dropped only after both its fade and its streak have finished.
        blobs.removeAll { it.wipe >= 1f && it.smear <= 0f && it.cleanEnough }
        if (blobs.isEmpty() && target == 0) done = true
    }

    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        for (b in blobs) {
            val cx = b.nx * w
            val cy = b.ny * h
            val rr = b.r * minOf(w, h)
            val fade = 1f - b.wipe
            // A wiped blob still draws its streak until the smear ends.
            if (fade <= 0f && b.smear <= 0f) continue

            // a fingerprint: several flattened lobes, like a worn thumb
            // print, plus a wet halo — not a perfect circle
            p.shader = RadialGradient(
                cx, cy, rr * 1.15f,
                intArrayOf((60f * fade).toInt().coerceIn(0, 70).let { Color.argb(it, 150, 140, 120) }, Color.TRANSPARENT),
                null, Shader.TileMode.CLAMP
            )
            canvas.drawCircle(cx, cy, rr * 1.15f, p)
            p.shader = null

            val inkA = (120f * fade).toInt().coerceIn(0, 140)
            p.shader = RadialGradient(
                cx, cy, rr,
                intArrayOf(Color.argb(inkA, 66, 58, 46), Color.argb((inkA * 0.4f).toInt(), 78, 68, 54), Color.TRANSPARENT),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP
            )
            for (l in 0 until 3) {
                val a = b.hueSeed + l * 2.3f
                canvas.drawCircle(
                    cx + cos(a) * rr * 0.30f,
                    cy + sin(a * 1.3f) * rr * 0.24f,
                    rr * (0.85f - l * 0.14f),
                    p
                )
            }
            // The specks use a plain colour, which a leftover shader would override.
            p.shader = null
            // small dark specks inside the print
            p.color = Color.argb((150f * fade).toInt().coerceIn(0, 170), 40, 34, 26)
            for (g in 0 until 4) {
                val a = b.hueSeed * 1.7f + g * 1.9f
                val gr = rr * (0.20f + g / 4f * 0.5f)
                canvas.drawCircle(cx + cos(a) * gr, cy + sin(a) * gr, rr * (0.10f - g * 0.014f), p)
            }

            if (b.smear > 0f) {
                // a fresh swipe streak crossing the blob
                p.style = Paint.Style.STROKE
                p.strokeCap = Paint.Cap.ROUND
                p.strokeWidth = 0.6f * rr
                p.color = Color.argb((110f * b.smear).toInt(), 255, 255, 255)
                canvas.drawLine(cx - rr * 1.1f, cy - rr * 0.3f, cx + rr * 1.1f, cy + rr * 0.25f, p)
                // Only the style is restored. FILL ignores the stroke width and cap.
                p.style = Paint.Style.FILL
            }
        }
    }

    private fun dist(ax: Float, ay: Float, bx: Float, by: Float): Float {
        return hypot(ax - bx, ay - by)
    }
}
