/*
 * Draws a creature portrait from primitives, with colors and body proportions read from a genome
 * JSON string. draw first calls colors, which tolerates bad input: unparsable JSON, missing keys
 * or rejected color strings fall back to defaults, and the width and height factors are clamped.
 * All drawing sits between save and restore, so mirroring never leaks onto the caller's canvas.
 * Layers go back to front: shadow, body, belly, eyes, highlights, cheeks, smile.
 */
package app.raltavik.ui.creature

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import org.json.JSONObject

/**
 * Портрет существа по геному (genome_json): цвета берутся из `palette`,
 * пропорции тела — из `body`. Рисуется примитивами, без ассетов.
 */
object GenomePortrait {

    data class Colors(val body: Int, val belly: Int, val eye: Int, val cheek: Int, val w: Float, val h: Float)

    /**
     * The belly defaults to the body color lightened 35% toward white, so a body channel of 0
     * becomes 0 + 255 × 0.35 = 89.
     */
    fun colors(genomeJson: String?, fallbackBody: Int): Colors {
        val g = genomeJson?.let { runCatching { JSONObject(it) }.getOrNull() }
        val pal = g?.optJSONObject("palette")
        val body = g?.optJSONObject("body")
        /**
         * A missing key or a string that parse rejects yields def.
         */
        fun col(key: String, def: Int) = pal?.optString(key)?.let { parse(it) } ?: def
        val bodyCol = col("body", fallbackBody)
        /**
         * The scale factors are clamped to 0.7–1.4, so a w of 2.0 draws as 1.4, and a missing body
         * object gives 1.0.
         */
        return Colors(
            body = bodyCol,
            belly = col("belly", lighten(bodyCol, 0.35f)),
            eye = col("eye", 0xFF12131F.toInt()),
            cheek = col("cheek", 0xFFFF8FA3.toInt()),
            w = (body?.optDouble("w", 1.0) ?: 1.0).toFloat().coerceIn(0.7f, 1.4f),
            h = (body?.optDouble("h", 1.0) ?: 1.0).toFloat().coerceIn(0.7f, 1.4f),
        )
    }

    /** Рисует портрет существа по геному. mirrored — отразить по горизонтали. */
    fun draw(canvas: Canvas, cx: Float, cy: Float, r: Float, genomeJson: String?, fallbackBody: Int, mirrored: Boolean = false) {
        val c = colors(genomeJson, fallbackBody)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.save()
        // Flips around the vertical line through cx; the restore at the end undoes it.
        if (mirrored) canvas.scale(-1f, 1f, cx, cy)
        // тень под телом
        val bw = r * c.w; val bh = r * c.h
        p.color = Color.argb(60, 0, 0, 0)
        canvas.drawOval(RectF(cx - bw * 0.8f, cy + bh * 0.88f, cx + bw * 0.8f, cy + bh * 1.08f), p)
        // тело
        p.color = c.body
        canvas.drawOval(RectF(cx - bw, cy - bh, cx + bw, cy + bh), p)
        // брюхо
        p.color = c.belly
        canvas.drawOval(RectF(cx - bw * 0.55f, cy + bh * 0.05f, cx + bw * 0.55f, cy + bh * 0.85f), p)
        // глаза + блики + румянец
        val ex = bw * 0.36f; val ey = cy - bh * 0.2f; val er = r * 0.14f
        p.color = c.eye
        canvas.drawCircle(cx - ex, ey, er, p)
        canvas.drawCircle(cx + ex, ey, er, p)
        p.color = Color.WHITE
        canvas.drawCircle(cx - ex + er * 0.35f, ey - er * 0.35f, er * 0.35f, p)
        canvas.drawCircle(cx + ex + er * 0.35f, ey - er * 0.35f, er * 0.35f, p)
        p.color = c.cheek; p.alpha = 150
        canvas.drawCircle(cx - ex * 1.45f, ey + er * 1.6f, er * 0.8f, p)
        canvas.drawCircle(cx + ex * 1.45f, ey + er * 1.6f, er * 0.8f, p)
        p.alpha = 255
        // улыбка
        p.color = c.eye; p.style = Paint.Style.STROKE; p.strokeWidth = r * 0.06f; p.strokeCap = Paint.Cap.ROUND
        // The arc starts at 20° and sweeps 140° across the lower part of the rect, since y grows
        // downward, so it forms the smile.
        canvas.drawArc(RectF(cx - er, ey + er * 0.6f, cx + er, ey + er * 2.2f), 20f, 140f, false, p)
        canvas.restore()
    }

    // только "#..." цвета; короткая форма "#rgb" раскрывается в "#rrggbb"
    private fun parse(s: String): Int? = runCatching {
        val t = s.trim()
        if (!t.startsWith("#")) return@runCatching null
        // #abc becomes #aabbcc. Other forms go to parseColor unchanged, and its exception on bad
        // input turns into null.
        val h = if (t.length == 4) "#" + t.drop(1).map { "$it$it" }.joinToString("") else t
        Color.parseColor(h)
    }.getOrNull()

    private fun lighten(c: Int, k: Float) = Color.rgb(
        (Color.red(c) + (255 - Color.red(c)) * k).toInt(),
        (Color.green(c) + (255 - Color.green(c)) * k).toInt(),
        (Color.blue(c) + (255 - Color.blue(c)) * k).toInt())
}
