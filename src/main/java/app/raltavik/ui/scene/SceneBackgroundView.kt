/*
 * Paints an animated scene backdrop behind the creature, redrawn on every display frame by a
 * Choreographer callback that updates the elapsed time `t`. On the first draw after a scene
 * change, it loads that scene's day and night bitmaps and finds the floor row in the day one. When
 * both bitmaps exist, it crossfades them by time of day, adds stars and reports the ground line
 * through `onGround`. Otherwise it paints a sky from `SkyModel`, clouds and a `HabitatModel` band.
 * `render`, `setScene` and `setTheme` only store state and invalidate, and the theme overlay is
 * drawn last on both paths.
 */
package app.raltavik.ui.scene

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View

import app.raltavik.domain.CreatureState
import app.raltavik.domain.SceneCatalog
import app.raltavik.domain.SceneTheme

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Shows the scene behind the creature and tells listeners where its floor sits.
 */
class SceneBackgroundView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle), Choreographer.FrameCallback {

    /**
     * One Paint is shared by every drawing step. Each step that sets a shader, stroke style or
     * alpha puts it back (shader null, FILL, 255), so the next step starts clean.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Seconds since the view was attached, set in doFrame. All sway, twinkle and fall motion is a
     * function of it.
     */
    private var t = 0f
    private var startNanos = 0L

    /**
     * Hour of the day. The default of 12 gives a dayFactor of 1, which is full day.
     */
    private var tod = 12f
    private var form: String? = null

    // Day and night room backdrops of the current scene. When either one
    // is missing, the drawn Canvas sky below is used instead.
    private var roomDayBmp: Bitmap? = null
    private var roomNightBmp: Bitmap? = null
    /**
     * Set before any decoding, so a scene whose drawables are missing is looked up once and not on
     * every frame.
     */
    private var roomChecked = false

    /**
     * Each star holds x as a fraction of width, y in 0..0.72, a phase in 0..2π and a
     * size/brightness weight in 0.5..1.5.
     */
    private val stars = Array(70) { floatArrayOf(Random.nextFloat(), Random.nextFloat() * 0.72f, Random.nextFloat() * 6.28f, Random.nextFloat() + 0.5f) }
    // clouds: x, y (frac), scale, speed
    private val clouds = Array(2) { i -> floatArrayOf(Random.nextFloat() * 1.4f - 0.2f, 0.07f + i * 0.16f, 0.55f + Random.nextFloat() * 0.4f, 0.006f + Random.nextFloat() * 0.006f) }

    private var theme: SceneTheme = SceneTheme.NONE
    private var sceneId: String = "sanctuary_room"
    // Called with the ground line as a fraction of the view height.
    var onGround: ((Float) -> Unit)? = null
    // Row where the floor begins in the day backdrop, as a fraction of its
    // height. Computed once per scene load in onDraw.
    private var floorRowFrac: Float? = null
    /**
     * Each particle holds start x, start y, a phase in 0..2π and a size weight in 0.4..1.4.
     */
    private val themeParticles = Array(46) {
        floatArrayOf(Random.nextFloat(), Random.nextFloat(), Random.nextFloat() * 6.28f, Random.nextFloat() + 0.4f)
    }
    /**
     * The -1 value differs from any real ground fraction by more than 0.005, so the next computed
     * ground is always reported.
     */
    private var lastGround = -1f

    /**
     * Only records state. Drawing happens on the next frame.
     */
    fun render(s: CreatureState) {
        tod = s.timeOfDay
        // settled form first, the dominant form otherwise
        form = s.settledForm ?: s.dominantForm
        invalidate()
    }

    fun setScene(id: String) {
        // Resolving through the catalog first means two ids that map to the same scene do not
        // trigger a reload.
        val resolved = SceneCatalog.byId(id).id
        if (resolved == sceneId) return
        sceneId = resolved
        // Drop the old backdrops; lazy detection reloads for the new scene.
        roomDayBmp?.recycle()
        roomNightBmp?.recycle()
        roomDayBmp = null
        roomNightBmp = null
        roomChecked = false
        invalidate()
    }

    private val roomSrc = Rect()
    private val roomDst = RectF()
    /**
     * Filtering is off so scaled backdrops keep hard pixel edges. Its alpha carries the day/night
     * crossfade.
     */
    private val pixelPaint = Paint().apply { isFilterBitmap = false }

    fun setTheme(th: SceneTheme) {
        if (theme != th) {
            theme = th
            invalidate()
        }
    }

    private fun drawTheme(canvas: Canvas, w: Float, h: Float) {
        when (theme) {
            SceneTheme.SNOW, SceneTheme.SAKURA, SceneTheme.CONFETTI -> {
                for (pt in themeParticles) {
                    // Each particle falls at 0.03–0.10 view heights per second and wraps to the
                    // top. For example, y0=0.5, weight 1, t=10 gives 0.5+10·0.08=1.3, which wraps
                    // to 0.3·h.
                    val fall = pt[1] + t * (0.03f + pt[3] * 0.05f)
                    val py = (fall % 1f) * h
                    // Sways sideways by up to ±3% of the width around its own x.
                    val px = (pt[0] + sin(t * 0.7f + pt[2]) * 0.03f) * w
                    val s = min(w, h) * 0.012f * pt[3]
                    when (theme) {
                        SceneTheme.SNOW -> {
                            paint.color = argb(0.85f, 255, 255, 255)
                            canvas.drawCircle(px, py, s, paint)
                        }
                        SceneTheme.SAKURA -> {
                            paint.color = argb(0.9f, 255, 183, 210)
                            // The 57 factor turns the phase, which is in radians, into about that
                            // many degrees, so each petal starts at its own angle before spinning.
                            canvas.save(); canvas.rotate(pt[2] * 57f + t * 80f, px, py)
                            canvas.drawOval(px - s * 1.6f, py - s, px + s * 1.6f, py + s, paint)
                            canvas.restore()
                        }
                        else -> {
                            val cols = intArrayOf(Color.rgb(255, 120, 120), Color.rgb(120, 200, 255), Color.rgb(255, 220, 120), Color.rgb(150, 255, 170))
                            // The phase times 10 gives 0..62, and taking it mod 4 gives each
                            // confetti piece a fixed colour.
                            paint.color = cols[(pt[2] * 10).toInt() % cols.size]
                            canvas.save(); canvas.rotate(t * 220f + pt[2] * 90f, px, py)
                            canvas.drawRect(px - s * 1.4f, py - s * 1.4f, px + s * 1.4f, py + s * 1.4f, paint)
                            canvas.restore()
                        }
                    }
                }
            }
            SceneTheme.SPOTLIGHT -> {
                // dim the whole view, then draw a light cone from the top
                paint.color = argb(0.55f, 0, 0, 0); canvas.drawRect(0f, 0f, w, h, paint)
                val cx = w * 0.5f
                paint.shader = RadialGradient(cx, h * 0.15f, h * 0.9f, intArrayOf(argb(0.3f, 255, 248, 220), Color.TRANSPARENT), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
                // A trapezoid that is 12% of the width at the top and widens to the full width at
                // the bottom, filled with a radial glow fading out from near the top.
                val path = Path().apply { moveTo(cx - w * 0.06f, 0f); lineTo(cx + w * 0.06f, 0f); lineTo(cx + w * 0.5f, h); lineTo(cx - w * 0.5f, h); close() }
                canvas.drawPath(path, paint); paint.shader = null
            }
            SceneTheme.AURORA -> {
                for (b in 0 until 3) {
                    // Three bands whose bases sit at 10%, 19% and 28% of the height.
                    val yBase = h * (0.1f + b * 0.09f)
                    paint.color = intArrayOf(Color.argb(70, 120, 255, 190), Color.argb(60, 150, 180, 255), Color.argb(55, 220, 150, 255))[b]
                    val path = Path().apply {
                        moveTo(0f, yBase)
                        var x = 0f
                        // Walks the width in 24 steps, tracing a sine wave ±5% of the height that
                        // drifts with t.
                        while (x <= w) {
                            lineTo(x, yBase + sin(x / w * 6f + t * 0.6f + b) * h * 0.05f)
                            x += w / 24f
                        }
                        // Closing along the top edge fills each band from its wave up to y=0.
                        lineTo(w, 0f); lineTo(0f, 0f); close()
                    }
                    canvas.drawPath(path, paint)
                }
            }
            SceneTheme.RAINBOW -> {
                paint.style = Paint.Style.STROKE
                for (i in 0 until 6) {
                    paint.strokeWidth = min(w, h) * 0.03f
                    paint.color = Color.argb(90, intArrayOf(255, 255, 120, 80, 120, 200)[i], intArrayOf(90, 180, 220, 160, 120, 120)[i], intArrayOf(90, 60, 90, 220, 240, 255)[i])
                    // Six 140° arcs from 200°. Each is shifted down by the stroke width, so the
                    // coloured bands sit next to each other.
                    canvas.drawArc(w * 0.1f, h * 0.1f + i * min(w, h) * 0.03f, w * 0.9f, h * 0.9f + i * min(w, h) * 0.03f, 200f, 140f, false, paint)
                }
                paint.style = Paint.Style.FILL
            }
            else -> {}
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // `t` counts from attach, so the animation restarts when the view is re-attached.
        startNanos = System.nanoTime()
        Choreographer.getInstance().postFrameCallback(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Without this, the self-reposting callback would keep the detached view alive and
        // redrawing.
        Choreographer.getInstance().removeFrameCallback(this)
    }

    /**
     * Reposts itself every frame, giving a continuous loop from attach to detach.
     */
    override fun doFrame(frameTimeNanos: Long) {
        t = (frameTimeNanos - startNanos) / 1_000_000_000f
        invalidate()
        Choreographer.getInstance().postFrameCallback(this)
    }

    /** Where the drawn floor begins: the row with the largest luminance
     *  jump between the middle and the lower edge of the bitmap. Null when
     *  no jump is strong enough or the scan fails. */
    private fun detectFloorRow(bmp: Bitmap): Float? = runCatching {
        val w = bmp.width; val h = bmp.height
        val row = IntArray(w)
        fun luminance(y: Int): Float {
            bmp.getPixels(row, 0, w, 0, y, w, 1)
            var sum = 0f
            for (c in row) sum += Color.red(c) * 0.299f + Color.green(c) * 0.587f + Color.blue(c) * 0.114f
            return sum / w
        }
        var bestY = -1
        var bestJump = -1f
        // The scan covers rows from 50% to 93% of the height and compares each row with the one
        // before it. Luminance uses the Rec. 601 weights on a 0–255 scale.
        var prev = luminance((h * 0.50f).toInt())
        for (y in (h * 0.50f).toInt() + 1 until (h * 0.93f).toInt()) {
            val cur = luminance(y)
            val d = abs(cur - prev)
            if (d > bestJump) { bestJump = d; bestY = y }
            prev = cur
        }
        // A jump under 6 is treated as no floor. For example, h=400 and bestY=300 give
        // 0.75+0.02=0.77, which places the ground just below the edge. A bitmap too short for the
        // loop to run leaves bestY at -1 and returns null.
        if (bestY < 0 || bestJump < 6f) null else bestY.toFloat() / h + 0.02f
    }.getOrNull()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Skips drawing before layout, which also keeps the bitmap scaling below from dividing by
        // a zero size.
        if (w <= 0f || h <= 0f) return
        if (!roomChecked) {
            roomChecked = true
            // With inScaled off, the drawable decodes at its stored pixel size and not a
            // density-scaled one, so the floor scan sees the real rows.
            val opts = BitmapFactory.Options().apply { inScaled = false }
            val scene = SceneCatalog.byId(sceneId)
            // getIdentifier returns 0 when no drawable has that name, and such a backdrop stays
            // null.
            val dId = resources.getIdentifier(scene.dayDrawable, "drawable", context.packageName)
            val nId = resources.getIdentifier(scene.nightDrawable, "drawable", context.packageName)
            if (dId != 0) roomDayBmp = BitmapFactory.decodeResource(resources, dId, opts)
            if (nId != 0) roomNightBmp = BitmapFactory.decodeResource(resources, nId, opts)
            floorRowFrac = roomDayBmp?.let(::detectFloorRow)
            // Forces the new scene's ground to be reported even if it matches the old value.
            lastGround = -1f
        }
        // Full day from 8 to 17 and full night before 5 or from 21. In between it ramps linearly,
        // for example 6.5 gives 0.5 and 19 gives 0.5.
        val dayFactor = when { tod in 8f..17f -> 1f; tod < 5f || tod >= 21f -> 0f; tod < 8f -> (tod - 5f) / 3f; else -> (21f - tod) / 4f }
        val day = roomDayBmp; val night = roomNightBmp
        if (day != null && night != null) {
            // Cover-style scaling fills the view and crops the overflow evenly on both sides. For
            // example, a 320×240 bitmap in a 1080×1920 view scales by max(3.375, 8)=8 to
            // 2560×1920, with rx=-740.
            val scale = max(w / day.width, h / day.height)
            val rw = day.width * scale; val rh = day.height * scale
            val rx = (w - rw) / 2f; val ry = (h - rh) / 2f
            roomDst.set(rx, ry, rx + rw, ry + rh)
            roomSrc.set(0, 0, day.width, day.height)
            // Ground line: the detected floor row mapped into view space.
            floorRowFrac?.let { frac ->
                val ground = ((frac * rh + ry) / h).coerceIn(0.45f, 0.92f)
                // The ground is clamped to 0.45–0.92 of the view. The listener is called only when
                // it moves by more than 0.005, not on every frame.
                if (abs(ground - lastGround) > 0.005f) { lastGround = ground; onGround?.invoke(ground) }
            }
            // Night is drawn at 1−dayFactor alpha and day over it at dayFactor alpha, so dawn and
            // dusk blend. A layer is skipped when its share is negligible.
            if (dayFactor < 0.99f) { pixelPaint.alpha = ((1f - dayFactor) * 255).toInt().coerceIn(0, 255); canvas.drawBitmap(night, roomSrc, roomDst, pixelPaint) }
            if (dayFactor > 0.01f) { pixelPaint.alpha = (dayFactor * 255).toInt().coerceIn(0, 255); canvas.drawBitmap(day, roomSrc, roomDst, pixelPaint) }
            pixelPaint.alpha = 255
            // Night: gentle twinkle dots over the backdrop.
            if (dayFactor < 0.6f) {
                paint.color = Color.WHITE
                for (st in stars) {
                    val tw = 0.5f + 0.5f * sin(t * 1.7f + st[2])
                    // Stars over a backdrop are dimmer (capped at 170) and kept to about the top
                    // 52% of the view.
                    paint.alpha = (170f * st[3] * tw).toInt().coerceIn(0, 170)
                    canvas.drawCircle(st[0] * w, st[1] * h * 0.72f, 0.5f + st[3] * 1.2f, paint)
                }
                paint.alpha = 255
            }
            drawTheme(canvas, w, h)
            // Returning here skips the painted sky, clouds and habitat, so the backdrop path ends
            // with the theme overlay.
            return
        }

        val sky = SkyModel.at(tod)

        // sky gradient
        paint.shader = LinearGradient(0f, 0f, 0f, h, sky.topColor, sky.bottomColor, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, paint)
        paint.shader = null

        // stars (night)
        if (sky.starAlpha > 0.01f) {
            paint.color = Color.WHITE
            for (st in stars) {
                val tw = 0.55f + 0.45f * sin(t * 1.7f + st[2])
                // Alpha scales with the sky's starAlpha, the star's weight and a twinkle of
                // 0.1–1.0, capped at 220.
                paint.alpha = (220f * sky.starAlpha * st[3] * tw).toInt().coerceIn(0, 220)
                canvas.drawCircle(st[0] * w, st[1] * h, 0.6f + st[3] * 1.4f, paint)
            }
            paint.alpha = 255
        }

        // sun / moon
        if (sky.bodyAlpha > 0.01f) {
            // The sun or moon radius is 7.5% of the smaller view side, placed at the sky model's
            // fractional position.
            val bx = sky.bodyX * w; val by = sky.bodyY * h; val r = min(w, h) * 0.075f
            if (sky.sun) {
                paint.shader = RadialGradient(bx, by, r * 3.2f, intArrayOf(argb(sky.bodyAlpha, 255, 244, 200), Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
                canvas.drawCircle(bx, by, r * 3.2f, paint); paint.shader = null
                paint.color = argb(sky.bodyAlpha, 255, 236, 168); canvas.drawCircle(bx, by, r, paint)
            } else {
                paint.shader = RadialGradient(bx, by, r * 2.6f, intArrayOf(argb(sky.bodyAlpha * 0.5f, 210, 220, 255), Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
                canvas.drawCircle(bx, by, r * 2.6f, paint); paint.shader = null
                paint.color = argb(sky.bodyAlpha, 235, 238, 250); canvas.drawCircle(bx, by, r * 0.85f, paint)
                // crescent bite
                paint.color = argb(sky.bodyAlpha, Color.red(sky.topColor), Color.green(sky.topColor), Color.blue(sky.topColor))
                // A disk in the sky's top colour, offset right and up, covers part of the moon to
                // leave a crescent.
                canvas.drawCircle(bx + r * 0.42f, by - r * 0.12f, r * 0.78f, paint)
            }
        }

        // clouds
        if (sky.cloudAlpha > 0.02f) {
            for (c in clouds) {
                // The drift is added once per drawn frame, so cloud speed follows the frame rate.
                // A cloud leaving past 1.3 widths re-enters from -0.35.
                c[0] += c[3] * 0.0016f   // drift (per-frame, gentle)
                if (c[0] > 1.3f) c[0] = -0.35f
                drawCloud(canvas, c[0] * w, c[1] * h, min(w, h) * 0.085f * c[2], sky.cloudAlpha)
            }
        }

        // ground / habitat band
        val groundY = h * 0.88f
        // On this path the ground reported to listeners is a fixed 0.84 of the height, while the
        // band is drawn from 0.88.
        if (abs(0.84f - lastGround) > 0.005f) { lastGround = 0.84f; onGround?.invoke(0.84f) }
        HabitatModel.draw(canvas, paint, w, h, groundY, form, dayFactor, t)
        // soft horizon fade so it meets the sky
        paint.shader = LinearGradient(0f, groundY, 0f, h, argb(0f, 0, 0, 0), argb(0.18f, 0, 0, 0), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, groundY, w, h, paint); paint.shader = null

        drawTheme(canvas, w, h)
    }

    /**
     * Four overlapping circles and a flat bar at 40% of the sky's cloud alpha. Overlaps are
     * painted twice, so cloud centres look denser.
     */
    private fun drawCloud(canvas: Canvas, x: Float, y: Float, s: Float, alpha: Float) {
        paint.color = argb(0.40f * alpha, 255, 255, 255)
        canvas.drawCircle(x, y, s * 0.6f, paint)
        canvas.drawCircle(x + s * 0.7f, y + s * 0.06f, s * 0.5f, paint)
        canvas.drawCircle(x - s * 0.65f, y + s * 0.08f, s * 0.42f, paint)
        canvas.drawCircle(x + s * 0.1f, y - s * 0.28f, s * 0.44f, paint)
        // flat base
        val base = Path().apply { moveTo(x - s, y + s * 0.35f); lineTo(x + s * 1.2f, y + s * 0.35f); lineTo(x + s * 1.2f, y + s * 0.55f); lineTo(x - s, y + s * 0.55f); close() }
        canvas.drawPath(base, paint)
    }

    /**
     * Clamps the alpha fraction to 0..1 before scaling it to 0–255, so values from fades never
     * overflow.
     */
    private fun argb(a: Float, r: Int, g: Int, b: Int): Int = Color.argb((a.coerceIn(0f, 1f) * 255).toInt(), r, g, b)
}
