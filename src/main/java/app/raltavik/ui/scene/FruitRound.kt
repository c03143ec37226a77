package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Kolo „ovoce pro draka": [total] kusů ovoce vyletí zespodu, tah prstem je rozřízne
 * a polovinky odletí do pusy mazlíčka ([SceneObject.PET_X]/[SceneObject.PET_Y]).
 *
 * Prostor: x,y a rychlosti v jednotkách plátna za sekundu; poloměry vůči min(w,h);
 * kreslení násobí x·w, y·h. [aspectX] = w/s a [aspectY] = h/s převádí body tahu
 * do stejného prostoru, v němž se porovnávají s poloměry [Fruit.r].
 */
class FruitRound(
    val total: Int = 8,
    private val floor: Float = 1.0f,
) : SceneObject() {

    /**
     * A sliced fruit leaves the physics step, so its x, y stay where it was cut and the halves fly
     * from there.
     */
    private class Fruit(
        val kind: Int, // 0 jahoda · 1 broskev · 2 melounek · 3 jablko
        var x: Float, var y: Float, var vx: Float, var vy: Float,
        val r: Float, val spin: Float,
    ) {
        var rot = 0f
        var sliced = false
        var cutAngle = 0f // směr rozříznutí v referenčním prostoru
        var eat = 0f      // 0 polovinky v ruce … 1 poloviny zmizely (snědli)
        /**
         * Once set, the fruit is skipped everywhere, so [settled] grows exactly once per fruit.
         */
        var gone = false
    }

    private class Juice(var x: Float, var y: Float, var vx: Float, var vy: Float, val kind: Int) {
        var t = 0f
    }

    // true, když je všechno ovoce vyřízeno.
    var finished = false
        private set

    // Počet rozříznutých kusů ovoce za kolo.
    var sliced = 0
        private set

    // Kolik ovoce rozřízl poslední tah.
    var lastStrokeCount = 0
        private set

    // --- Soustava ovoce -----------------------------------------------------
    private var spawned = 0
    private var settled = 0   // ovoce, které je definitivně venku ze hry (snědeno nebo spadlo)
    private var t = 0f

    /**
     * Seeded from the clock, so every round gets its own spawn pattern.
     */
    private val rnd = Random(System.nanoTime())
    private val fruits = ArrayList<Fruit>()
    private val juice = ArrayList<Juice>()
    private var nextSpawn = 0.35f // první ovoce brzy
    private val gravity = 0.95f
    private var aspectX = 1f
    private var aspectY = 1f

    override fun update(dt: Float) {
        t += dt
        if (spawned < total) {
            nextSpawn -= dt
            if (nextSpawn <= 0f) {
                spawnOne()
                // 35% šance na druhé ovoce hned
                if (spawned < total && rnd.nextFloat() < 0.35f) spawnOne()
                // Gap to the next launch is 0.75–1.25 s.
                nextSpawn = 0.75f + rnd.nextFloat() * 0.5f
            }
        }

        for (f in fruits) {
            if (f.gone) continue
            if (f.sliced) {
                // rozříznuté ovoce nepadá, jen se postupně sní (~0,55 s)
                f.eat = (f.eat + 1.8f * dt).coerceAtMost(1f)
                if (f.eat >= 1f) {
                    f.gone = true; settled++
                }
            } else {
                f.vy += gravity * dt
                f.x += f.vx * dt
                f.y += f.vy * dt
                f.rot += f.spin * dt
                // Fruit starts at floor + 0.06 moving up, so it is only dropped on its way back
                // down past floor + 0.14.
                if (f.y > floor + 0.14f) {
                    f.gone = true; settled++
                }
            }
        }
        for (j in juice) {
            j.t += dt
            j.vy += gravity * 1.4f * dt
            j.x += j.vx * dt; j.y += j.vy * dt
        }
        // Drops last exactly 0.8 s, the same span over which draw fades their alpha to zero.
        juice.removeAll { it.t > 0.8f }

        // Kolo je za námi, když jsou VŠECHNA ovoce vyřízena a vyšuměla šťáva.
        if (!finished && spawned >= total && settled >= total) finished = true
        // Finishing is latched first; the scene is only reported done after the last drops have
        // faded.
        if (finished && juice.isEmpty()) done = true
    }

    private fun spawnOne() {
        spawned++
        val fromLeft = rnd.nextBoolean()
        // Left launches start at 0.18–0.40 and right ones at 0.60–0.82, each drifting toward the
        // opposite side.
        val startX = (if (fromLeft) 0.18f else 0.60f) + rnd.nextFloat() * 0.22f
        val vx = (if (fromLeft) 1f else -1f) * (0.05f + rnd.nextFloat() * 0.14f)
        val kind = rnd.nextInt(4)
        val apexY = 0.20f + rnd.nextFloat() * 0.25f
        // From v² = 2·g·Δy, the fruit peaks at apexY. Example: floor 1.0, apex 0.20 gives Δy =
        // 0.86 and vy = −√(2·0.95·0.86) ≈ −1.28.
        val vy = -sqrt(2f * gravity * (floor + 0.06f - apexY))
        fruits.add(
            Fruit(
                kind = kind, x = startX, y = floor + 0.06f,
                vx = vx, vy = vy, r = 0.055f + rnd.nextFloat() * 0.018f,
                spin = (rnd.nextFloat() - 0.5f) * 5f,
            )
        )
    }

    /**
     * Rozřízne ovoce, kterého se tah dotkne. Úsečka tahu se vzorkuje po krocích
     * nejvýš 0,04 a v každém bodě se rozřízne nejvýš jeden kus. Vrací počet kusů
     * rozříznutých tímto tahem.
     */
    fun slice(s: Slash): Int {
        lastStrokeCount = 0
        // Short strokes still in progress are ignored; a committed stroke is checked however short
        // it is.
        if (!s.committed && s.len < 0.02f) return 0
        val maxStep = 0.04f
        // Both ends are sampled (0..steps). Example: len 0.10 gives ceil(2.5) = 3 steps, so 4
        // points 0.033 apart.
        val steps = maxOf(1, ceil(s.len / maxStep).toInt())
        for (i in 0..steps) {
            val t = i.toFloat() / steps
            val px = s.x0 + (s.x1 - s.x0) * t
            val py = s.y0 + (s.y1 - s.y0) * t
            for (f in fruits) {
                if (f.sliced || f.gone) continue
                val dx = (px - f.x) * aspectX
                val dy = (py - f.y) * aspectY
                // The hit radius is 1.55 × r. Before the first draw, aspectX and aspectY are still
                // 1.
                if (dx * dx + dy * dy <= (f.r * 1.55f).let { it * it }) {
                    f.sliced = true
                    f.cutAngle = atan2(s.y1 - s.y0, s.x1 - s.x0)
                    sliced++
                    lastStrokeCount++
                    // šest kapek šťávy vystříkne ihned
                    for (k in 0 until 6) {
                        juice.add(
                            Juice(
                                f.x, f.y,
                                (rnd.nextFloat() - 0.5f) * 0.7f,
                                -0.15f - rnd.nextFloat() * 0.5f,
                                f.kind,
                            )
                        )
                    }
                    // Only one fruit per sample point; later points on the same stroke can still
                    // hit others.
                    break
                }
            }
        }
        return lastStrokeCount
    }

    /** Poloha posledního rozříznutého ovoce, které ještě nezmizelo, nebo null. */
    fun lastCutPoint(): Pair<Float, Float>? {
        // Picks by list order, which is spawn order, not the order of cutting.
        val f = fruits.lastOrNull { it.sliced && !it.gone } ?: return null
        return f.x to f.y
    }

    /** Testovací háček: přidá nehybné ovoce. */
    internal fun addTestFruit(x: Float, y: Float, r: Float) {
        // Counts toward [spawned], so it takes part in the finish check against [total].
        spawned++
        fruits.add(Fruit(0, x, y, 0f, 0f, r, 0f))
    }

    /** Podíl rozříznutého ovoce z celkového počtu. */
    fun performance(): Float = if (total <= 0) 0f else sliced.toFloat() / total

    override fun draw(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val u = minOf(w, h)
        // A zero-sized canvas keeps the previous aspect factors instead of dividing by zero.
        if (u > 0f) { aspectX = w / u; aspectY = h / u }
        mouthGlow(canvas, w, h, p)

        for (f in fruits) {
            if (f.gone) continue
            if (f.sliced) drawHalves(canvas, w, h, u, p, f)
            else drawWhole(canvas, w, h, u, p, f)
        }
        for (j in juice) {
            val a = (200 * (1f - j.t / 0.8f)).toInt().coerceIn(0, 200)
            p.color = withAlpha(fleshColor(j.kind), a)
            canvas.drawCircle(j.x * w, j.y * h, 0.008f * u, p)
        }
    }

    // --- Kresba --------------------------------------------------------------

    private fun drawWhole(canvas: Canvas, w: Float, h: Float, u: Float, p: Paint, f: Fruit) {
        val cx = f.x * w
        val cy = f.y * h
        val rr = f.r * u
        canvas.save()
        canvas.rotate(Math.toDegrees(f.rot.toDouble()).toFloat(), cx, cy)
        val path = Path()
        when (f.kind) {
            0 -> { // jahoda
                path.addCircle(cx, cy, rr, Path.Direction.CW)
            }
            1 -> { // broskev
                path.addCircle(cx, cy, rr * 0.95f, Path.Direction.CW)
            }
            2 -> { // melounek
                path.moveTo(cx, cy + rr * 1.1f)
                path.quadTo(cx - rr * 1.15f, cy - rr * 0.2f, cx - rr * 0.55f, cy - rr * 0.85f)
                path.quadTo(cx, cy - rr * 1.15f, cx + rr * 0.55f, cy - rr * 0.85f)
                path.quadTo(cx + rr * 1.15f, cy - rr * 0.2f, cx, cy + rr * 1.1f)
                path.close()
            }
            else -> { // jablko
                path.addOval(cx - rr * 0.85f, cy - rr, cx + rr * 0.85f, cy + rr, Path.Direction.CW)
            }
        }
        // obrys + tělo + odlesk + lístek
        p.style = Paint.Style.STROKE
        // The stroke is centred on the path and the fill then covers its inner half, so the
        // visible outline is 0.14 × rr.
        p.strokeWidth = rr * 0.28f
        p.color = OUTLINE
        canvas.drawPath(path, p)
        p.style = Paint.Style.FILL
        p.color = skinColor(f.kind)
        canvas.drawPath(path, p)
        p.color = Color.argb(90, 255, 255, 255)
        canvas.drawCircle(cx - rr * 0.32f, cy - rr * 0.36f, rr * 0.22f, p)
        p.color = Color.rgb(108, 176, 92)
        canvas.drawOval(
            cx + rr * 0.05f, cy - rr * 1.25f, cx + rr * 0.70f, cy - rr * 0.85f, p,
        )
        canvas.restore()
    }

    private fun drawHalves(canvas: Canvas, w: Float, h: Float, u: Float, p: Paint, f: Fruit) {
        val k = ease(f.eat)
        val mouthX = PET_X
        val mouthY = PET_Y - 0.03f
        val cx = (f.x + (mouthX - f.x) * k) * w
        val cy = (f.y + (mouthY - f.y) * k) * h
        // Halves end at 45 % of their size as they reach the mouth.
        val rr = f.r * u * (1f - 0.55f * k) // smrštění v puse
        // rozjedou se kolmo na směr rozříznutí; jak se smršťují, přibližují k sobě
        val sep = (0.9f * (1f - k) + 0.35f) * rr
        val px = cos(f.cutAngle + PI.toFloat() / 2f)
        val py = sin(f.cutAngle + PI.toFloat() / 2f)
        // Fades to about 15 % opacity (≈38) at the end of eating.
        val a = (255 * (1f - 0.85f * k)).toInt().coerceIn(0, 255)
        for (side in intArrayOf(-1, 1)) {
            val hx = cx + px * sep * side
            val hy = cy + py * sep * side
            canvas.save()
            // Each half starts tilted 18° away from the cut and straightens as k reaches 1.
            canvas.rotate(
                Math.toDegrees(f.cutAngle.toDouble()).toFloat() + side * 18f * (1f - k),
                hx, hy,
            )
            p.color = withAlpha(skinColor(f.kind), a)
            // Android angles run clockwise from +x, so side −1 draws the 180–360° half (above the
            // cut) and side +1 the half below it.
            canvas.drawArc(
                hx - rr, hy - rr, hx + rr, hy + rr,
                if (side < 0) 180f else 0f, 180f, true, p,
            )
            p.color = withAlpha(fleshColor(f.kind), a)
            canvas.drawArc(
                hx - rr * 0.82f, hy - rr * 0.82f, hx + rr * 0.82f, hy + rr * 0.82f,
                if (side < 0) 180f else 0f, 180f, true, p,
            )
            canvas.restore()
        }
    }

    private fun skinColor(kind: Int) = when (kind) {
        0 -> Color.rgb(226, 78, 82)    // jahoda
        1 -> Color.rgb(240, 156, 56)   // broskev
        2 -> Color.rgb(232, 70, 104)   // melounek
        else -> Color.rgb(246, 206, 60) // jablko
    }

    private fun fleshColor(kind: Int) = when (kind) {
        0 -> Color.rgb(250, 236, 206)
        1 -> Color.rgb(252, 196, 110)
        2 -> Color.rgb(252, 190, 200)
        else -> Color.rgb(238, 246, 206)
    }

    private fun withAlpha(c: Int, a: Int) =
        Color.argb(a, Color.red(c), Color.green(c), Color.blue(c))

    // Dokud se jí rozříznuté ovoce, svítí u pusy měkká záře.
    private fun mouthGlow(canvas: Canvas, w: Float, h: Float, p: Paint) {
        val eating = fruits.any { it.sliced && !it.gone }
        if (!eating) return
        val u = minOf(w, h)
        val cx = PET_X * w
        val cy = (PET_Y - 0.03f) * h
        // The gradient runs to fully transparent at the edge; the shader is cleared afterwards so
        // later fills use plain colour.
        p.shader = RadialGradient(
            cx, cy, u * 0.09f, intArrayOf(Color.argb(70, 255, 232, 170), 0),
            null, Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, u * 0.09f, p)
        p.shader = null
    }

    private companion object {
        private val OUTLINE = Color.rgb(27, 30, 56)
    }
}
