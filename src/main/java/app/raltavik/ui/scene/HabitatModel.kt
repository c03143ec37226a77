/*
 * Maps a pet form string to a habitat biome and draws that biome's ground band on a canvas.
 * forForm chooses the habitat, and palette gives it three colours. gradientFor and accentFor
 * expose those colours undimmed. draw dims the colours by daylight, fills the ground with a
 * vertical gradient, then hands off to one detail renderer for the habitat. Every renderer draws
 * with the caller's single Paint, changing its colour, alpha and style as it goes, so each one
 * sets what it needs before it draws.
 */
package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader

/**
 * Maps a pet form to its habitat biome and draws that biome.
 * Colours are ARGB ints.
 */
object HabitatModel {

    /**
     * Only these five form strings get their own habitat; null and any other string fall back to
     * MEADOW.
     */
    fun forForm(form: String?): Habitat = when (form) {
        "aura_dragon" -> Habitat.NIGHT_SKY
        "glitch_kitten" -> Habitat.FACTORY
        "cyber_corgi" -> Habitat.CITY
        "prism_pony" -> Habitat.CANOPY
        "neon_axolotl" -> Habitat.POND
        else -> Habitat.MEADOW
    }

    /**
     * Returns (far, near) without dimming; for example, a null form gives the meadow pair
     * 0xFF6FA860 to 0xFF3E7A3A.
     */
    fun gradientFor(form: String?): Pair<Int, Int> {
        val p = palette(forForm(form))
        return p.far to p.near
    }

    fun accentFor(form: String?): Int = palette(forForm(form)).accent

    /**
     * far is the top of the ground gradient and near is its bottom; accent colours the detail
     * shapes, though factory also uses far for its pylons.
     */
    private data class Palette(val far: Int, val near: Int, val accent: Int)

    private fun palette(h: Habitat): Palette = when (h) {
        Habitat.MEADOW -> Palette(0xFF6FA860.toInt(), 0xFF3E7A3A.toInt(), 0xFF2C5A2A.toInt())
        Habitat.DESERT -> Palette(0xFFE6C489.toInt(), 0xFFCDA164.toInt(), 0xFFB07C3E.toInt())
        Habitat.FACTORY -> Palette(0xFF5A5F6B.toInt(), 0xFF3B3F49.toInt(), 0xFFB5822E.toInt())
        Habitat.BURROW -> Palette(0xFFC9A98A.toInt(), 0xFF9A7A5C.toInt(), 0xFF6E5238.toInt())
        Habitat.POND -> Palette(0xFF7FB6A6.toInt(), 0xFF3F7E70.toInt(), 0xFF2C5A4F.toInt())
        Habitat.NIGHT_SKY -> Palette(0xFF3A3F63.toInt(), 0xFF262A47.toInt(), 0xFF585F97.toInt())
        Habitat.CANOPY -> Palette(0xFF5E8F55.toInt(), 0xFF35632F.toInt(), 0xFF23461F.toInt())
        Habitat.CITY -> Palette(0xFF6C7382.toInt(), 0xFF454B5A.toInt(), 0xFFC7CBD6.toInt())
    }

    /**
     * Draws the biome's ground from `groundY` down, dimmed by `dayFactor`.
     */
    fun draw(
        canvas: Canvas,
        p: Paint,
        w: Float,
        h: Float,
        groundY: Float,
        form: String?,
        dayFactor: Float,
        t: Float,
    ) {
        val habitat = forForm(form)
        val pal = palette(habitat)
        val day = dayFactor.coerceIn(0f, 1f)
        // dim runs from 0.35 to 1: a dayFactor of 0 gives 0.35, 0.5 gives 0.675, and 1 leaves the
        // colours at full strength.
        val dim = 0.35f + 0.65f * day // darker at night
        p.style = Paint.Style.FILL
        p.shader = LinearGradient(
            0f, groundY, 0f, h,
            tint(pal.far, dim), tint(pal.near, dim), Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, groundY, w, h, p)
        // The shader is cleared so the detail renderers fill with p.color rather than the ground
        // gradient.
        p.shader = null

        when (habitat) {
            Habitat.MEADOW -> hills(canvas, p, w, h, groundY, tint(pal.accent, dim))
            Habitat.DESERT -> dunes(canvas, p, w, h, groundY, tint(pal.accent, dim))
            Habitat.FACTORY -> factory(canvas, p, w, h, groundY, tint(pal.far, dim), tint(pal.accent, dim), t)
            Habitat.BURROW -> skirting(canvas, p, w, h, groundY, tint(pal.accent, dim))
            Habitat.POND -> ripples(canvas, p, w, h, groundY, tint(pal.accent, dim), t)
            // Night sky reuses the meadow hills, with the accent dimmed by a further factor of
            // 0.8.
            Habitat.NIGHT_SKY -> hills(canvas, p, w, h, groundY, tint(pal.accent, 0.8f * dim))
            Habitat.CANOPY -> leaves(canvas, p, w, h, groundY, tint(pal.accent, dim))
            Habitat.CITY -> skyline(canvas, p, w, h, groundY, tint(pal.accent, dim))
        }
    }

    // --- Biome detail renderers (procedural, no bitmaps) ---------------

    private fun dunes(c: Canvas, p: Paint, w: Float, h: Float, gy: Float, col: Int) {
        p.color = col
        repeat(3) { i ->
            val path = Path()
            // Each dune layer sits 0.03h higher than the one before: gy-0.02h, gy-0.05h, then
            // gy-0.08h.
            val depth = gy - (0.02f + i * 0.03f) * h
            path.moveTo(0f, h); path.lineTo(0f, depth)
            var x = 0f
            // Arches step 0.3w while x <= w, so four arches start at 0, 0.3w, 0.6w and 0.9w, and
            // the last one ends at 1.2w.
            while (x <= w) {
                path.quadTo(x + 0.15f * w, depth - 0.05f * h, x + 0.3f * w, depth)
                x += 0.3f * w
            }
            path.lineTo(w, h); path.close()
            // Alpha is set after color because setting the colour also resets alpha. Higher layers
            // are fainter, at 90, 68 and 46.
            p.alpha = 90 - i * 22
            c.drawPath(path, p)
        }
        p.alpha = 255
    }

    private fun factory(canvas: Canvas, p: Paint, w: Float, h: Float, gy: Float, wall: Int, glow: Int, t: Float) {
        // pylons
        p.color = wall
        repeat(4) { i ->
            val px = w * (0.08f + i * 0.26f); val ph = h * (0.10f + (i % 2) * 0.06f)
            canvas.drawRect(px, gy - ph, px + w * 0.16f, gy, p)
        }
        // conduit line with pulsing lamps
        p.style = Paint.Style.STROKE
        p.strokeWidth = 0.012f * h
        p.color = glow
        p.alpha = 150
        canvas.drawLine(0f, gy - h * 0.20f, w, gy - h * 0.20f, p)
        p.alpha = 255
        p.style = Paint.Style.FILL
        for (i in 0 until 4) {
            // Lamp alpha swings between 20 and 220, and the +i phase offset makes each lamp pulse
            // out of step with the others.
            val a = (120 + 100f * kotlin.math.sin(t * 2f + i)).toInt()
            p.color = Color.argb(a.coerceIn(0, 220), 0xFF, 0xBE, 0x5A)
            canvas.drawCircle(w * (0.14f + i * 0.26f), gy - h * 0.02f, w * 0.006f, p)
        }
    }

    private fun skirting(c: Canvas, p: Paint, w: Float, h: Float, gy: Float, col: Int) {
        // earthen lip at the cage mouth
        p.color = col
        c.drawRect(0f, gy - 0.05f * h, w, gy, p)
        // burrow mouth
        val cx = 0.5f * w
        val path = Path()
        path.moveTo(cx - 0.06f * w, gy)
        // With both control points 0.11h above gy, the cubic's highest point is three quarters of
        // that, about gy-0.0825h.
        path.cubicTo(cx - 0.06f * w, gy - 0.11f * h, cx + 0.06f * w, gy - 0.11f * h, cx + 0.06f * w, gy)
        path.close()
        p.color = Color.argb(230, 20, 16, 14)
        c.drawPath(path, p)
    }

    private fun ripples(c: Canvas, p: Paint, w: Float, h: Float, gy: Float, col: Int, t: Float) {
        p.style = Paint.Style.STROKE
        p.strokeWidth = 0.006f * h
        repeat(4) { i ->
            val a = (90 + 60f * kotlin.math.sin(t * 1.5f + i)).toInt()
            p.color = Color.argb(a.coerceIn(0, 150), Color.red(col), Color.green(col), Color.blue(col))
            // Ripple lines lie below the ground line at 0.02h, 0.05h, 0.08h and 0.11h.
            val y = gy + (0.02f + i * 0.03f) * h
            c.drawLine(w * 0.1f, y, w * 0.9f, y, p)
        }
        p.style = Paint.Style.FILL
    }

    private fun hills(c: Canvas, p: Paint, w: Float, h: Float, gy: Float, col: Int) {
        p.color = col
        val path = Path()
        path.moveTo(0f, gy)
        // The hill outline rises from gy, dips below gy near 0.8w, and ends 0.06h above gy at the
        // right edge.
        path.quadTo(0.3f * w, gy - 0.1f * h, 0.55f * w, gy - 0.02f * h)
        path.quadTo(0.8f * w, gy + 0.04f * h, w, gy - 0.06f * h)
        path.lineTo(w, h); path.lineTo(0f, h); path.close()
        p.alpha = 120
        c.drawPath(path, p)
        p.alpha = 255
    }

    private fun leaves(c: Canvas, p: Paint, w: Float, h: Float, gy: Float, col: Int) {
        p.color = col
        p.alpha = 110
        repeat(6) { i ->
            val x = w * (0.10f + i * 0.16f); val r = w * 0.09f
            c.drawCircle(x, gy - 0.02f * h, r, p)
        }
        p.alpha = 255
    }

    private fun skyline(c: Canvas, p: Paint, w: Float, h: Float, gy: Float, col: Int) {
        p.color = col
        p.alpha = 90
        repeat(6) { i ->
            val x = i * w * 0.17f; val bh = h * (0.08f + (i % 3) * 0.05f)
            c.drawRect(x, gy - bh, x + w * 0.13f, gy, p)
        }
        p.alpha = 255
    }

    /**
     * Scales each RGB channel by k and returns an opaque colour; for example, red 111 at 0.35
     * becomes 38.
     */
    private fun tint(color: Int, f: Float): Int {
        val k = f.coerceIn(0f, 1f)
        return Color.rgb(
            (Color.red(color) * k).toInt(),
            (Color.green(color) * k).toInt(),
            (Color.blue(color) * k).toInt()
        )
    }
}
