package app.raltavik.ui.scene

import kotlin.Triple
import kotlin.math.PI
import kotlin.math.sin

/**
 * A time-of-day driven gradient sky.
 * [tod] is the local hour as a float (e.g. 2.5 = 02:30). The sky eases
 * between a night palette and a day palette with smooth dawn/dusk bands.
 */
object SkyModel {

    /**
     * Alpha is always 0xFF. Channels are not masked, so values outside 0..255 spill into
     * neighbouring channels.
     */
    fun rgb(r: Int, g: Int, b: Int): Int = (0xFF shl 24) or (r shl 16) or (g shl 8) or b

    private val NIGHT = intArrayOf(rgb(9, 11, 34), rgb(26, 20, 50))
    private val DAWN  = intArrayOf(rgb(122, 146, 196), rgb(250, 196, 156))
    private val DAY   = intArrayOf(rgb(126, 178, 236), rgb(206, 228, 246))
    private val DUSK  = intArrayOf(rgb(74, 74, 134), rgb(244, 152, 110))

    /** 0 at night, 1 at midday, easing over ~3h at dawn (5-8) and dusk (18-21). */
    fun dayness(tod: Float): Float {
        // This wraps any hour into 0..24, negatives included, so -1 becomes 23 and 25 becomes 1.
        val t = ((tod % 24f) + 24f) % 24f
        return when {
            t < 5f || t >= 21f -> 0f
            t < 8f -> smooth((t - 5f) / 3f)
            t < 18f -> 1f
            else -> 1f - smooth((t - 18f) / 3f)
        }
    }

    fun at(tod: Float): Sky {
        val t = ((tod % 24f) + 24f) % 24f
        val d = dayness(t)
        // Before noon the warm band is the dawn palette, and after noon it is dusk.
        val warm = if (t < 12f) DAWN else DUSK
        val top: Int; val bot: Int
        when {
            d <= 0f -> { top = NIGHT[0]; bot = NIGHT[1] }
            d >= 1f -> { top = DAY[0]; bot = DAY[1] }
            // For d from 0 to 0.5 the sky blends night to warm, and from 0.5 to 1 warm to day. At
            // d = 0.25 it is halfway between night and warm.
            d < 0.5f -> {
                val k = d / 0.5f
                top = blend(NIGHT[0], warm[0], k)
                bot = blend(NIGHT[1], warm[1], k)
            }
            else -> {
                val k = (d - 0.5f) / 0.5f
                top = blend(warm[0], DAY[0], k)
                bot = blend(warm[1], DAY[1], k)
            }
        }
        // Squaring makes stars fade fast once light appears: at d = 0.5 they are at 0.25.
        val starAlpha = (1f - d).coerceIn(0f, 1f).let { it * it }

        // Body position: the sun arcs through the day, the moon through the night.
        // sun: rise 06:00 -> set 19:00 across the top
        val sunPos = arc(t, rise = 6f, set = 19f)
        // The sun needs some daylight and a visible arc. Otherwise the moon arc is used, even at
        // dusk.
        val sun = d >= 0.15f && sunPos.third > 0.02f
        val (bx, by, ba) = if (sun) {
            sunPos
        } else {
            // moon: rise 17:00 -> set 07:00 (next morning)
            arc(t, rise = 17f, set = 31f)
        }
        // cloudAlpha is the dayness itself.
        return Sky(top, bot, starAlpha, d, sun, bx, by, ba)
    }

    /** Arc position for a body that rises at [rise] and sets at [set] (set may be past 24 = next morning). */
    private fun arc(tod: Float, rise: Float, set: Float): Triple<Float, Float, Float> {
        var t = tod
        // For a body that sets the next morning, early hours move past 24. For example, 02:00
        // becomes 26, giving p = 9/14 ≈ 0.64 on the moon arc.
        if (set > 24f && t < rise) t += 24f
        val p = (t - rise) / (set - rise)        // 0..1 across the sky
        // Off-arc bodies are parked below the view (y 1.2) with zero alpha.
        if (p < 0f || p > 1f) return Triple(0.5f, 1.2f, 0f)   // below horizon, hidden
        val x = 0.12f + 0.76f * p
        // High at the middle (p=0.5), near the horizon at the ends.
        val y = 0.72f - 0.56f * sin(p * PI.toFloat())
        val alpha = sin(p * PI.toFloat()).coerceIn(0f, 1f)
        return Triple(x, y, alpha)
    }

    /**
     * Smoothstep: the slope is zero at both ends, so the dawn and dusk bands have no visible kink.
     */
    private fun smooth(x: Float): Float = x.coerceIn(0f, 1f).let { it * it * (3f - 2f * it) }

    fun red(c: Int) = (c shr 16) and 0xFF
    fun green(c: Int) = (c shr 8) and 0xFF
    fun blue(c: Int) = c and 0xFF

    /** Linear blend between two ARGB colors (f in 0..1). */
    fun blend(a: Int, b: Int, f: Float): Int {
        val k = f.coerceIn(0f, 1f)
        return rgb(
            (red(a) * (1 - k) + red(b) * k).toInt(),
            (green(a) * (1 - k) + green(b) * k).toInt(),
            (blue(a) * (1 - k) + blue(b) * k).toInt(),
        )
    }
}
