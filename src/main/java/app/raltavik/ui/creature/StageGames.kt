package app.raltavik.ui.creature

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import app.raltavik.R
import app.raltavik.domain.CopyRhythm
import app.raltavik.domain.Minigame
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * The six minigames of [Minigame] as played on the stage. Coordinates are dp from the stage's
 * top-left ([w] x [h] dp), times are SystemClock.uptimeMillis(). A hit scores and counts toward
 * [goal]; a miss costs one of [maxMisses] lives, and losing them all ends the run early.
 */
internal abstract class StageGame(
    protected val ctx: Context,
    val w: Float,
    val h: Float,
    val difficulty: Float,
    protected val rng: Random,
) {
    var score = 0
        private set
    var hits = 0
        private set
    var misses = 0
        private set
    private var streak = 0
    abstract val goal: Int
    open val maxMisses: Int = 3

    var sfx: (String, Float) -> Unit = { _, _ -> }
    /** The creature hops with this strength (rhythm beats, catches). */
    var creatureBeat: (Float) -> Unit = {}

    var message: String? = null
        private set
    private var messageUntil = 0L

    /** Where the creature stands while playing, dp from its usual place; null hides it. */
    open fun creatureOffset(now: Long): PointF? = ZERO

    val outOfLives: Boolean get() = misses >= maxMisses
    val won: Boolean get() = hits >= goal
    /** Share of hits among all attempts, 0..1. */
    open val skill: Float get() = if (hits + misses == 0) 0f else hits.toFloat() / (hits + misses)

    abstract fun hud(): String
    abstract fun update(now: Long)
    abstract fun pointer(phase: String, x: Float, y: Float, now: Long)
    abstract fun draw(c: Canvas, d: Float, p: Paint, now: Long)

    fun messageAt(now: Long): String? = message?.takeIf { now < messageUntil }

    protected fun hit(points: Int) {
        hits++; streak++; score += points
        // The hit that reaches the goal cheers; every third in a row is a combo.
        val name = when {
            hits == goal -> "cheer"
            streak % 3 == 0 -> "combo"
            else -> "pop"
        }
        sfx(name, 1f + 0.06f * min(streak, 10))
    }

    protected fun miss() {
        misses++; streak = 0
        sfx("miss", 1f)
    }

    protected fun say(now: Long, ms: Long, text: String) {
        message = text; messageUntil = now + ms
    }

    protected fun str(res: Int): String = ctx.getString(res)

    /** A HUD label with the hits so far against the goal, e.g. "Found 2/4". */
    protected fun tally(label: Int): String = "${str(label)} $hits/$goal"

    protected fun circle(c: Canvas, p: Paint, x: Float, y: Float, r: Float, color: Int, d: Float) {
        p.style = Paint.Style.FILL; p.color = color
        c.drawCircle(x * d, y * d, r * d, p)
    }

    companion object {
        private val ZERO = PointF(0f, 0f)

        fun create(game: Minigame, ctx: Context, w: Float, h: Float, difficulty: Float, rng: Random): StageGame =
            when (game) {
                Minigame.HIDE_SEEK -> HideSeekGame(ctx, w, h, difficulty, rng)
                Minigame.RHYTHM_ECHO -> RhythmEchoGame(ctx, w, h, difficulty, rng)
                Minigame.CATCH_LIGHT -> CatchLightGame(ctx, w, h, difficulty, rng)
                Minigame.MIRROR_MOVE -> MirrorMoveGame(ctx, w, h, difficulty, rng)
                Minigame.SKY_TRACE -> SkyTraceGame(ctx, w, h, difficulty, rng)
                Minigame.QUICK_TAP -> QuickTapGame(ctx, w, h, difficulty, rng)
            }
    }
}

/**
 * hide_seek: the creature slips behind one of the bushes, the bushes swap places, then the player
 * taps the bush it is behind. A wrong bush says warm (next to it) or cold.
 */
internal class HideSeekGame(ctx: Context, w: Float, h: Float, difficulty: Float, rng: Random) :
    StageGame(ctx, w, h, difficulty, rng) {

    val spots = 3 + (difficulty * 3).roundToInt().coerceIn(0, 3)
    override val goal = 3 + (difficulty * 2).roundToInt()
    override val maxMisses = 8
    private val swaps = 1 + (difficulty * 4).roundToInt()
    private val swapMs = (450 - 200 * difficulty).toLong()
    private val watchMs = 900L

    /** slotOf[bush] = the slot the bush stands on. */
    val slotOf = IntArray(spots) { it }
    var hidden = 0
        private set
    private var roundAt = -1L
    private val swapPairs = ArrayList<Pair<Int, Int>>()
    private var wrongThisRound = 0
    private var seekFrom = 0L
    private var pauseUntil = 0L

    fun slotPoint(slot: Float): PointF {
        val x = w * (slot + 1f) / (spots + 1f)
        return PointF(x, h * 0.62f)
    }

    private val bushR get() = min(w / (spots + 1f) * 0.42f, 46f)

    /** True once the bushes stand still and a tap counts. */
    fun seeking(now: Long) = roundAt >= 0 && now >= seekFrom && now >= pauseUntil

    /** Where bush [b] stands at [now] (dp), moving while a swap runs. */
    fun bushPoint(b: Int, now: Long): PointF {
        val t = now - roundAt - watchMs
        if (roundAt >= 0 && t < 0) return slotPoint(startSlots[b].toFloat())
        if (roundAt < 0 || t >= swaps * swapMs) return slotPoint(slotOf[b].toFloat())
        // Replays the swaps done so far from the slots the round started with.
        val k = (t / swapMs).toInt()
        val f = (t % swapMs).toFloat() / swapMs
        val start = startSlots.copyOf()
        for (i in 0 until k) { val (a, c) = swapPairs[i]; val s = start[a]; start[a] = start[c]; start[c] = s }
        val (a, c) = swapPairs[k]
        val from = start[b].toFloat()
        return when (b) {
            a -> arc(from, start[c].toFloat(), f, -1f)
            c -> arc(from, start[a].toFloat(), f, 1f)
            else -> slotPoint(from)
        }
    }

    private var startSlots = IntArray(spots) { it }

    private fun arc(from: Float, to: Float, f: Float, side: Float): PointF {
        val p = slotPoint(from + (to - from) * f)
        p.y += side * sin(f * Math.PI).toFloat() * bushR * 0.9f
        return p
    }

    private fun newRound(now: Long) {
        hidden = rng.nextInt(spots)
        startSlots = slotOf.copyOf()
        swapPairs.clear()
        repeat(swaps) {
            val a = rng.nextInt(spots)
            var b = rng.nextInt(spots - 1); if (b >= a) b++
            swapPairs += a to b
        }
        // The swaps are applied to the final slots at once; bushPoint animates the way there.
        for ((a, b) in swapPairs) { val s = slotOf[a]; slotOf[a] = slotOf[b]; slotOf[b] = s }
        roundAt = now
        seekFrom = now + watchMs + swaps * swapMs
        wrongThisRound = 0
        say(now, watchMs, str(R.string.mg_watch))
    }

    override fun creatureOffset(now: Long): PointF? {
        // The creature is seen walking to its bush during the watch time, then hides.
        if (roundAt < 0 || now - roundAt >= watchMs) return null
        val f = (now - roundAt).toFloat() / watchMs
        val target = slotPoint(startSlots[hidden].toFloat())
        return PointF((target.x - w / 2f) * f, (target.y - h * 0.52f) * f)
    }

    override fun hud() = tally(R.string.mg_hud_found)

    override fun update(now: Long) {
        if (roundAt < 0 || (now >= pauseUntil && pauseUntil > 0L)) { pauseUntil = 0L; newRound(now) }
    }

    override fun pointer(phase: String, x: Float, y: Float, now: Long) {
        if (phase != "down" || !seeking(now)) return
        val b = (0 until spots).minByOrNull { val q = bushPoint(it, now); hypot(q.x - x, q.y - y) } ?: return
        val q = bushPoint(b, now)
        if (hypot(q.x - x, q.y - y) > bushR * 1.3f) return
        if (b == hidden) {
            hit((10 - 3 * wrongThisRound).coerceAtLeast(2))
            say(now, 900, str(R.string.mg_hide_found))
            creatureBeat(1f)
            // The creature shows itself for a moment before the next round.
            pauseUntil = now + 900
        } else {
            wrongThisRound++
            miss()
            val near = abs(slotOf[b] - slotOf[hidden]) == 1
            say(now, 900, str(if (near) R.string.mg_hide_warm else R.string.mg_hide_cold))
        }
    }

    override fun draw(c: Canvas, d: Float, p: Paint, now: Long) {
        for (b in 0 until spots) {
            val q = bushPoint(b, now)
            if (b == hidden && pauseUntil > now) circle(c, p, q.x, q.y - bushR * 0.8f, bushR * 0.55f, 0xFFFFD36E.toInt(), d)
            circle(c, p, q.x, q.y, bushR, 0xFF2E7D4F.toInt(), d)
            circle(c, p, q.x - bushR * 0.45f, q.y - bushR * 0.35f, bushR * 0.6f, 0xFF3FA066.toInt(), d)
            circle(c, p, q.x + bushR * 0.4f, q.y - bushR * 0.3f, bushR * 0.55f, 0xFF368F5A.toInt(), d)
        }
    }
}

/**
 * rhythm_echo: the creature taps out a rhythm, then the player taps it back; the gaps are
 * compared with [CopyRhythm.compare]. HIT scores, CLOSE is "almost", MISS costs a life.
 */
internal class RhythmEchoGame(ctx: Context, w: Float, h: Float, difficulty: Float, rng: Random) :
    StageGame(ctx, w, h, difficulty, rng) {

    override val goal = 3 + (difficulty * 2).roundToInt()
    private var round = 0
    var pattern = LongArray(0)
        private set
    /** Beat times of the creature's rhythm. */
    private var beatTimes = LongArray(0)
    private var listenFrom = 0L
    private var nextBeat = 0
    /** From this time the player's taps are taken. */
    var repeatFrom = -1L
        private set
    private val taps = ArrayList<Long>()
    private var roundStart = -1L
    /** Start of the next rhythm while resting between rounds; -1 while a round runs. */
    private var nextRoundAt = -1L
    private var pad = 0f

    val beats get() = pattern.size + 1

    private fun newRound(now: Long) {
        val n = (3 + (difficulty * 2).toInt() + round / 3).coerceAtMost(6)
        round++
        pattern = CopyRhythm.pattern(n, rng)
        listenFrom = now + 700
        beatTimes = LongArray(n)
        var t = listenFrom
        for (i in 0 until n) { beatTimes[i] = t; if (i < pattern.size) t += pattern[i] }
        nextBeat = 0
        repeatFrom = t + 500
        taps.clear()
        roundStart = now
        say(now, repeatFrom - now, str(R.string.mg_listen))
    }

    override fun hud() = tally(R.string.mg_hud_correct)

    override fun update(now: Long) {
        if (roundStart < 0 || nextRoundAt in 0..now) { nextRoundAt = -1L; newRound(now); return }
        if (nextRoundAt >= 0) return
        while (nextBeat < beatTimes.size && now >= beatTimes[nextBeat]) {
            sfx("pop", 1f + 0.12f * nextBeat)
            creatureBeat(0.8f)
            pad = 1f
            nextBeat++
            if (nextBeat == beatTimes.size) say(now, 2500, str(R.string.mg_repeat_count))
        }
        pad = (pad - 0.06f).coerceAtLeast(0f)
        if (repeatFrom < 0 || now < repeatFrom) return
        // The answer is judged once all taps are in, or after a pause in tapping.
        val last = taps.lastOrNull() ?: repeatFrom
        val quiet = now - last > (if (taps.isEmpty()) 4000L else 1500L)
        if (taps.size >= beats || quiet) judge(now)
    }

    private fun judge(now: Long) {
        val gaps = LongArray((taps.size - 1).coerceAtLeast(0)) { taps[it + 1] - taps[it] }
        when (CopyRhythm.compare(pattern, gaps, tolFrac = 0.45 - 0.2 * difficulty)) {
            CopyRhythm.Match.HIT -> { hit(10 * beats); say(now, 900, str(R.string.mg_nice)) }
            CopyRhythm.Match.CLOSE -> say(now, 900, str(R.string.mg_almost))
            CopyRhythm.Match.MISS -> miss()
        }
        repeatFrom = -1L
        // A short rest, then the next rhythm.
        nextRoundAt = now + 800
    }

    override fun pointer(phase: String, x: Float, y: Float, now: Long) {
        if (phase != "down" || repeatFrom < 0 || now < repeatFrom) return
        taps += now
        pad = 1f
        creatureBeat(0.5f)
        sfx("pop", 1f + 0.12f * (taps.size - 1))
    }

    override fun draw(c: Canvas, d: Float, p: Paint, now: Long) {
        // The drum pad lights on every beat, the creature's and the player's.
        val r = 38f + 8f * pad
        circle(c, p, w / 2f, h * 0.8f, r, Color.argb((90 + 150 * pad).toInt(), 255, 200, 90), d)
        for (i in 0 until beats) {
            val done = if (repeatFrom >= 0 && now >= repeatFrom) i < taps.size else i < nextBeat
            val x = w / 2f + (i - (beats - 1) / 2f) * 22f
            circle(c, p, x, h * 0.8f + 56f, 7f, if (done) 0xFFFFD36E.toInt() else 0x55FFFFFF, d)
        }
    }
}

/** catch_light: motes of light appear and fade; tap them before they go out. */
internal class CatchLightGame(ctx: Context, w: Float, h: Float, difficulty: Float, rng: Random) :
    StageGame(ctx, w, h, difficulty, rng) {

    class Mote(val x: Float, val y: Float, val born: Long, val hue: Int)

    override val goal = 8 + (difficulty * 8).roundToInt()
    override val maxMisses = 6
    private val spawnMs = (900 - 450 * difficulty).toLong()
    private val lifeMs = (1700 - 700 * difficulty).toLong()
    val radius = 24f
    val motes = ArrayList<Mote>()
    private var nextSpawn = -1L
    private val hues = intArrayOf(0xFFFFE27A.toInt(), 0xFF8FE3FF.toInt(), 0xFFFF9AD5.toInt(), 0xFFB6FF9A.toInt())

    override fun hud() = tally(R.string.mg_hud_correct)

    override fun update(now: Long) {
        if (nextSpawn < 0) nextSpawn = now + 400
        if (now >= nextSpawn) {
            motes += Mote(w * (0.12f + 0.76f * rng.nextFloat()), h * (0.18f + 0.6f * rng.nextFloat()), now, hues[rng.nextInt(hues.size)])
            nextSpawn = now + spawnMs
        }
        val iter = motes.iterator()
        while (iter.hasNext()) if (now - iter.next().born >= lifeMs) { iter.remove(); miss() }
    }

    override fun pointer(phase: String, x: Float, y: Float, now: Long) {
        if (phase != "down") return
        val m = motes.minByOrNull { hypot(it.x - x, it.y - y) } ?: return
        if (hypot(m.x - x, m.y - y) > radius * 1.4f) return
        motes.remove(m)
        // A quick catch scores more.
        val fresh = 1f - (now - m.born).toFloat() / lifeMs
        hit(5 + (5 * fresh).roundToInt())
        creatureBeat(0.4f)
    }

    override fun draw(c: Canvas, d: Float, p: Paint, now: Long) {
        for (m in motes) {
            val life = 1f - (now - m.born).toFloat() / lifeMs
            val a = (255 * life.coerceIn(0f, 1f)).toInt()
            circle(c, p, m.x, m.y, radius * 1.5f, Color.argb(a / 4, Color.red(m.hue), Color.green(m.hue), Color.blue(m.hue)), d)
            circle(c, p, m.x, m.y, radius * (0.7f + 0.15f * sin(now / 90f)), Color.argb(a, Color.red(m.hue), Color.green(m.hue), Color.blue(m.hue)), d)
        }
    }
}

/**
 * mirror_move: the creature leans one way (left, right, up or down); the player copies the move
 * with a swipe the same way before the time runs out.
 */
internal class MirrorMoveGame(ctx: Context, w: Float, h: Float, difficulty: Float, rng: Random) :
    StageGame(ctx, w, h, difficulty, rng) {

    enum class Dir(val dx: Float, val dy: Float) { LEFT(-1f, 0f), RIGHT(1f, 0f), UP(0f, -1f), DOWN(0f, 1f) }

    override val goal = 5 + (difficulty * 4).roundToInt()
    private val showMs = (700 - 300 * difficulty).toLong()
    private val answerMs = (2600 - 1000 * difficulty).toLong()
    var dir: Dir? = null
        private set
    private var shownAt = -1L
    private var nextAt = 0L
    private var downX = 0f; private var downY = 0f; private var down = false

    /** True while a swipe is taken. */
    fun answering(now: Long) = dir != null && now >= shownAt + showMs

    override fun hud() = tally(R.string.mg_hud_correct)

    override fun creatureOffset(now: Long): PointF {
        val dd = dir ?: return PointF(0f, 0f)
        val f = ((now - shownAt).toFloat() / showMs).coerceIn(0f, 1f)
        return PointF(dd.dx * 48f * f, dd.dy * 48f * f)
    }

    override fun update(now: Long) {
        if (dir == null && now >= nextAt) {
            dir = Dir.entries[rng.nextInt(4)]
            shownAt = now
            if (hits + misses == 0) say(now, showMs + 600, str(R.string.mg_watch))
        }
        if (dir != null && now > shownAt + showMs + answerMs) { miss(); next(now) }
    }

    private fun next(now: Long) { dir = null; down = false; nextAt = now + 450 }

    override fun pointer(phase: String, x: Float, y: Float, now: Long) {
        when (phase) {
            "down" -> { downX = x; downY = y; down = true }
            "up" -> {
                if (!down) return
                down = false
                val want = dir ?: return
                if (!answering(now)) return
                val dx = x - downX; val dy = y - downY
                if (hypot(dx, dy) < 40f) return
                val got = if (abs(dx) > abs(dy)) (if (dx > 0) Dir.RIGHT else Dir.LEFT) else (if (dy > 0) Dir.DOWN else Dir.UP)
                if (got == want) {
                    val left = 1f - (now - shownAt - showMs).toFloat() / answerMs
                    hit(10 + (5 * left).roundToInt())
                    creatureBeat(0.6f)
                } else miss()
                next(now)
            }
            "cancel" -> down = false
        }
    }

    override fun draw(c: Canvas, d: Float, p: Paint, now: Long) {
        val dd = dir ?: return
        if (!answering(now)) return
        // An arrow hint fades in the answer time.
        val left = 1f - (now - shownAt - showMs).toFloat() / answerMs
        p.style = Paint.Style.STROKE; p.strokeWidth = 6f * d; p.strokeCap = Paint.Cap.ROUND
        p.color = Color.argb((200 * left.coerceIn(0f, 1f)).toInt(), 255, 255, 255)
        val cx = w / 2f; val cy = h * 0.86f
        c.drawArc(
            (cx - 26f) * d, (cy - 26f) * d, (cx + 26f) * d, (cy + 26f) * d,
            -90f, 360f * left.coerceIn(0f, 1f), false, p,
        )
    }
}

/**
 * sky_trace: a shape is drawn in dots across the sky; the player traces it with one finger.
 * Covering most dots finishes the shape; a stroke touching none, or running out of time, misses.
 */
internal class SkyTraceGame(ctx: Context, w: Float, h: Float, difficulty: Float, rng: Random) :
    StageGame(ctx, w, h, difficulty, rng) {

    override val goal = 3 + (difficulty * 2).roundToInt()
    private val tol = 30f - 10f * difficulty
    private val shapeMs = (10_000 - 4000 * difficulty).toLong()
    private var shape = -1
    private var shapeAt = 0L
    var dots: List<PointF> = emptyList()
        private set
    var lit = BooleanArray(0)
        private set
    private var stroke = 0
    private var tracing = false
    private var nextAt = 0L

    override fun hud() = tally(R.string.mg_hud_correct)

    /** The creature sits low and watches the sky. */
    override fun creatureOffset(now: Long): PointF = PointF(0f, h * 0.22f)

    private fun newShape(now: Long) {
        var s = rng.nextInt(SHAPES.size)
        if (s == shape) s = (s + 1) % SHAPES.size
        shape = s
        // Up in the sky, above the creature.
        val size = min(w, h * 0.55f) * 0.32f
        val cx = w / 2f; val cy = h * 0.28f
        dots = densify(SHAPES[s].second).map { PointF(cx + it.x * size, cy + it.y * size) }
        lit = BooleanArray(dots.size)
        shapeAt = now
        say(now, 1800, str(SHAPES[s].first))
    }

    override fun update(now: Long) {
        if (shape < 0 || (dots.isEmpty() && now >= nextAt)) { newShape(now); return }
        if (dots.isNotEmpty() && now - shapeAt > shapeMs) { miss(); dots = emptyList(); nextAt = now + 500 }
    }

    override fun pointer(phase: String, x: Float, y: Float, now: Long) {
        if (dots.isEmpty()) return
        when (phase) {
            "down" -> { tracing = true; stroke = 0; light(x, y) }
            "move" -> if (tracing) light(x, y)
            "up", "cancel" -> {
                if (!tracing) return
                tracing = false
                val coverage = lit.count { it }.toFloat() / lit.size
                when {
                    coverage >= 0.85f -> {
                        hit(20 + (10 * (shapeMs - (now - shapeAt)) / shapeMs).toInt())
                        say(now, 900, str(if (hits == goal) R.string.mg_shapes_done else R.string.mg_nice))
                        dots = emptyList(); nextAt = now + 600
                        creatureBeat(1f)
                    }
                    stroke == 0 -> miss()
                    else -> say(now, 900, str(R.string.mg_almost))
                }
            }
        }
    }

    private fun light(x: Float, y: Float) {
        for (i in dots.indices) if (!lit[i] && hypot(dots[i].x - x, dots[i].y - y) <= tol) {
            lit[i] = true; stroke++
        }
    }

    override fun draw(c: Canvas, d: Float, p: Paint, now: Long) {
        for (i in dots.indices) {
            val q = dots[i]
            circle(c, p, q.x, q.y, if (lit[i]) 7f else 5f, if (lit[i]) 0xFFFFE27A.toInt() else 0x99FFFFFF.toInt(), d)
        }
    }

    companion object {
        private fun pts(vararg v: Float) = (v.indices step 2).map { PointF(v[it], v[it + 1]) }

        private fun star(): List<PointF> = (0..10).map { i ->
            val a = -Math.PI / 2 + i * Math.PI / 5
            val r = if (i % 2 == 0) 1f else 0.45f
            PointF((cos(a) * r).toFloat(), (sin(a) * r).toFloat())
        }

        private fun heart(): List<PointF> = (0..24).map { i ->
            val t = 2 * Math.PI * i / 24
            val x = 16 * sin(t).let { it * it * it }
            val y = -(13 * cos(t) - 5 * cos(2 * t) - 2 * cos(3 * t) - cos(4 * t))
            PointF((x / 17).toFloat(), (y / 17).toFloat() - 0.15f)
        }

        /** A crescent: the left half of a circle, back along a flatter inner arc. */
        private fun moon(): List<PointF> {
            val outer = (0..12).map { i -> val a = Math.PI / 2 + Math.PI * i / 12; PointF(cos(a).toFloat() + 0.3f, sin(a).toFloat()) }
            val inner = (1..12).map { i -> val a = 3 * Math.PI / 2 - Math.PI * i / 12; PointF(0.45f * cos(a).toFloat() + 0.3f, sin(a).toFloat()) }
            return outer + inner
        }

        private fun spiral(): List<PointF> = (0..30).map { i ->
            val a = i * 0.42
            val r = 0.08f + 0.92f * i / 30
            PointF((cos(a) * r).toFloat(), (sin(a) * r).toFloat())
        }

        val SHAPES: List<Pair<Int, List<PointF>>> = listOf(
            R.string.mg_shape_heart to heart(),
            R.string.mg_shape_moon to moon(),
            R.string.mg_shape_spiral to spiral(),
            R.string.mg_shape_square to pts(-0.8f, -0.8f, 0.8f, -0.8f, 0.8f, 0.8f, -0.8f, 0.8f, -0.8f, -0.8f),
            R.string.mg_shape_star to star(),
            R.string.mg_shape_triangle to pts(0f, -0.9f, 0.9f, 0.75f, -0.9f, 0.75f, 0f, -0.9f),
        )

        /** Dots every 0.16 units along the outline. */
        fun densify(path: List<PointF>): List<PointF> {
            val out = ArrayList<PointF>()
            for (i in 0 until path.size - 1) {
                val a = path[i]; val b = path[i + 1]
                val n = (hypot(b.x - a.x, b.y - a.y) / 0.16f).toInt().coerceAtLeast(1)
                for (k in 0 until n) out += PointF(a.x + (b.x - a.x) * k / n, a.y + (b.y - a.y) * k / n)
            }
            return out
        }
    }
}

/**
 * quick_tap: wait for the star, then tap it as fast as you can. Tapping before it shows is a false
 * start; a slow or wide tap misses. Faster taps score more.
 */
internal class QuickTapGame(ctx: Context, w: Float, h: Float, difficulty: Float, rng: Random) :
    StageGame(ctx, w, h, difficulty, rng) {

    override val goal = 5 + (difficulty * 3).roundToInt()
    private val limitMs = (1100 - 500 * difficulty).toLong()
    val radius = 40f
    /** When the star shows; -1 while no round runs. */
    var goAt = -1L
        private set
    var star = PointF(0f, 0f)
        private set
    private var waitFrom = -1L
    private var resumeAt = 0L
    private var announced = false

    fun showing(now: Long) = goAt in 0..now

    override fun hud() = tally(R.string.mg_hud_correct)

    private fun newRound(now: Long) {
        waitFrom = now
        announced = false
        goAt = now + 1000 + rng.nextInt(1500)
        star = PointF(w * (0.2f + 0.6f * rng.nextFloat()), h * (0.25f + 0.5f * rng.nextFloat()))
        say(now, goAt - now, str(R.string.mg_wait))
    }

    override fun update(now: Long) {
        if (waitFrom < 0) { if (now >= resumeAt) newRound(now); return }
        if (showing(now) && !announced) { announced = true; say(now, limitMs, str(R.string.mg_tap_now)) }
        if (showing(now) && now - goAt > limitMs) { miss(); pause(now) }
    }

    private fun pause(now: Long) { waitFrom = -1L; goAt = -1L; resumeAt = now + 600 }

    override fun pointer(phase: String, x: Float, y: Float, now: Long) {
        if (phase != "down" || waitFrom < 0) return
        if (!showing(now)) { miss(); newRound(now); return }     // false start
        if (hypot(star.x - x, star.y - y) > radius * 1.3f) { miss(); pause(now); return }
        val rt = now - goAt
        hit(5 + ((limitMs - rt).coerceAtLeast(0) / 40).toInt())
        creatureBeat(0.7f)
        pause(now)
    }

    override fun draw(c: Canvas, d: Float, p: Paint, now: Long) {
        if (!showing(now) || waitFrom < 0) return
        val path = Path()
        for (i in 0..10) {
            val a = -Math.PI / 2 + i * Math.PI / 5
            val r = if (i % 2 == 0) radius else radius * 0.45f
            val px = (star.x + cos(a) * r).toFloat() * d; val py = (star.y + sin(a) * r).toFloat() * d
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        p.style = Paint.Style.FILL; p.color = 0xFFFFD36E.toInt()
        c.drawPath(path, p)
    }
}
