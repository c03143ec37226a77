/*
 * Draws the creature, or a visiting friend, and animates it on a self-rescheduling frame loop
 * posted to a main-looper Handler. tick() advances the clock, the physics fall, the hop, the voice
 * and perk easing and any running game, then invalidates so onDraw can combine breathing, groove,
 * catalog motion, dangling and glow. Setters such as setVoice, beat and playMotion only store
 * values and call ensureTicking. Touches go through onTouchEvent into either a long-press grab
 * driving physics or a classify() that turns the finished stroke into a gesture. While a game
 * runs, touches are left to the overlay, the loop keeps going even when detached, and the game's
 * score is reported once through onFinish.
 */
package app.raltavik.ui.creature

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.raltavik.domain.CreatureState
import app.raltavik.domain.InteractionType
import app.raltavik.domain.Minigame
import app.raltavik.domain.PlaydateFriend
import app.raltavik.ui.scene.HabitatModel
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import kotlin.random.Random

/**
 * The creature's stage: draws the creature (or a visiting friend) with [GenomePortrait] and
 * keeps it alive — breathing, voice glow, dancing, hops, catalog motions, being lifted and
 * dropped ([physics]). Touches on the creature become strokes, tickles and pokes ([onGesture]);
 * a long press picks it up. During a minigame the stage runs the game ([StageGame]) and draws it.
 */
class StageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    /** The phone's motion and the creature's lift; attach() / detach() with the host's lifecycle. */
    val physics = StagePhysics(context)

    /** A touch gesture on the creature: CARESS (stroke), TICKLE, ANNOY (rapid pokes). */
    var onGesture: ((InteractionType) -> Unit)? = null

    /**
     * Carries the frame ticks, the long-press runnable and the posted ready and laid-out
     * callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Read on every use rather than cached.
     */
    private val density: Float get() = resources.displayMetrics.density

    // ---- look ----------------------------------------------------------
    private var genome: String? = null
    private var body = HabitatModel.accentFor(null)
    private var glow = Palettes.of("aura_dragon").glow
    private var sleeping = false
    private var mirrored = false

    // ---- life ----------------------------------------------------------
    private var framePosted = false
    private var lastTick = 0L
    /**
     * Seconds of frame time, advanced only in tick(). It drives breathing, dangling, the note bob
     * and the z's.
     */
    private var clock = 0f
    private var voice = 0f
    /**
     * Eased toward voice in tick() so the glow does not jump.
     */
    private var voiceShown = 0f
    private var groove = false
    private var grooveBpm = 110f
    private var grooveEnergy = 1f
    /**
     * The bob's phase is measured from here, so every setGroove call restarts the bob from rest.
     */
    private var grooveFrom = 0L
    /**
     * hop is px above the stance; hopV is its upward speed in px/s.
     */
    private var hop = 0f
    private var hopV = 0f
    private var motion: String? = null
    private var motionAt = 0L
    private var perk = 0f
    /**
     * Horizontal finger offset from the down point while held; it decays back to 0 after release.
     */
    private var heldDx = 0f

    // ---- signals -------------------------------------------------------
    private var readyCb: (() -> Unit)? = null
    private var ready = false
    /**
     * Stops a second bind from posting again before the first post has run.
     */
    private var readyPosted = false
    private var laidOutCb: (() -> Unit)? = null
    private var laidOut = false

    // ---- touch ---------------------------------------------------------
    private var touching = false
    private var downAt = 0L
    private var downX = 0f; private var downY = 0f
    private var lastX = 0f; private var lastY = 0f
    private var path = 0f
    private var reversals = 0
    private var lastSign = 0f
    /**
     * Vertical distance between the finger and the resting centre at grab time. It keeps the
     * creature from jumping to the finger.
     */
    private var grabDy = 0f
    private val pokes = ArrayDeque<Long>()
    private val longPress = Runnable {
        // Fires only if the finger is still down 450 ms after ACTION_DOWN and has not moved beyond
        // the slop.
        if (touching) { grabDy = downY - restY(); physics.grab(); invalidate() }
    }

    // ---- minigame ------------------------------------------------------
    internal var game: StageGame? = null
        private set
    private var gameStart = 0L
    private var gameEnd = 0L
    /**
     * Receives raw score, skill, won and milliseconds played.
     */
    private var onFinish: ((Int, Float, Boolean, Long) -> Unit)? = null
    private var onSfx: ((String, Float) -> Unit)? = null

    // =====================================================================

    /** Draw this creature: genome colours over its form's accent, its form's glow, asleep or not. */
    fun bind(s: CreatureState) {
        val form = s.settledForm ?: s.dominantForm
        genome = s.genomeJson
        body = HabitatModel.accentFor(form)
        glow = Palettes.of(form).glow
        sleeping = s.sleeping
        mirrored = false
        signalReady()
        invalidate()
    }

    /** Draw a visiting friend, facing the host. */
    fun bindGuest(f: PlaydateFriend) {
        genome = null
        body = HabitatModel.accentFor(f.form)
        glow = Palettes.of(f.form).glow
        sleeping = f.sleeping
        mirrored = true
        signalReady()
        invalidate()
    }

    /** Play a catalog motion (InteractionDef.motion): HOP, NOD, WIGGLE, SPIN, SHAKE, BOUNCE. */
    fun playMotion(motion: String) {
        // Case-insensitive; any unknown name plays as NOD.
        this.motion = motion.uppercase().takeIf { it in MOTIONS } ?: "NOD"
        motionAt = SystemClock.uptimeMillis()
        ensureTicking()
    }

    /** Once, just after the first bind(); at once when that already happened. */
    fun setOnReady(cb: (() -> Unit)?) {
        // If ready is already set, the callback runs now and is not stored; otherwise it replaces
        // any callback already waiting.
        if (ready) cb?.invoke() else readyCb = cb
    }

    /** Once, after the first layout with a size; at once when that already happened. */
    fun setOnLaidOut(cb: (() -> Unit)?) {
        if (laidOut) cb?.invoke() else laidOutCb = cb
    }

    private fun signalReady() {
        // Posting defers ready until after the code that called bind has returned.
        if (ready || readyPosted) return
        readyPosted = true
        handler.post {
            ready = true
            // The callback is cleared before it runs, so it fires only once.
            readyCb?.also { readyCb = null }?.invoke()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only the first non-empty size counts.
        if (laidOut || w <= 0 || h <= 0) return
        // Posted, so the callback may change the view tree outside the layout pass.
        handler.post {
            laidOut = true
            laidOutCb?.also { laidOutCb = null }?.invoke()
        }
    }

    /** The user did something: the creature perks up. */
    fun notifyUserInteracted() {
        perk = 1f
        ensureTicking()
    }

    /** Voice level 0..1 (singing): the glow and the notes follow it. */
    fun setVoice(level: Float) {
        voice = level.coerceIn(0f, 1f)
        ensureTicking()
    }

    /** Dance on or off; the creature bobs at [bpm], as strongly as [energy] (about 0.6..1.2). */
    fun setGroove(on: Boolean, bpm: Float = 110f, energy: Float = 1f) {
        groove = on
        grooveBpm = bpm
        grooveEnergy = energy
        grooveFrom = SystemClock.uptimeMillis()
        ensureTicking()
    }

    /** A hop on a beat, [strength] 0..1. */
    fun beat(strength: Float) {
        // Takes the maximum, so a weaker beat does not cut short a hop in flight. Strength 0.5 at
        // density 2 gives 380 px/s.
        hopV = max(hopV, strength.coerceIn(0f, 1f) * 380f * density)
        ensureTicking()
    }

    /** Whether the view point (px) lies on the creature. */
    fun isOverCreature(xPx: Float, yPx: Float): Boolean =
        hypot(xPx - width / 2f, yPx - (restY() - physics.lift)) <= radius() * 1.2f

    // ---- minigames -------------------------------------------------------

    fun setOnMinigameFinish(cb: ((raw: Int, skill: Float, won: Boolean, playedMs: Long) -> Unit)?) { onFinish = cb }

    fun setOnMinigameSfx(cb: ((sfx: String, pitch: Float) -> Unit)?) { onSfx = cb }

    /** Starts one of the six [Minigame]s on the stage; it ends after [durationMs] or when its lives run out. */
    fun startMinigame(wire: String, difficulty: Float, durationMs: Long) {
        // Unknown wire names fall back to HIDE_SEEK.
        val kind = Minigame.fromWire(wire) ?: Minigame.HIDE_SEEK
        val d = density
        // Before layout, a 360 × 560 dp stage is assumed.
        val wDp = if (width > 0) width / d else 360f
        val hDp = if (height > 0) height / d else 560f
        val now = SystemClock.uptimeMillis()
        // The game's random generator is seeded with the start time.
        game = StageGame.create(kind, context, wDp, hDp, difficulty.coerceIn(0f, 1f), Random(now)).also { g ->
            g.sfx = { name, pitch -> onSfx?.invoke(name, pitch) }
            // The game's beats make the creature hop.
            g.creatureBeat = { beat(it) }
        }
        gameStart = now
        gameEnd = now + durationMs
        ensureTicking()
        invalidate()
    }

    /** A touch of the game, in dp from the stage's top-left; phase "down", "move", "up" or "cancel". */
    fun minigamePointer(phase: String, xDp: Float, yDp: Float) {
        val g = game ?: return
        val now = SystemClock.uptimeMillis()
        g.pointer(phase, xDp, yDp, now)
        // Running out of lives on a touch reports the result at once rather than at the next tick.
        if (g.outOfLives) finishMinigame(now)
        invalidate()
    }

    /** Stops the game without reporting it. */
    fun abortMinigame() {
        game = null
        invalidate()
    }

    private fun finishMinigame(now: Long) {
        val g = game ?: return
        game = null
        // Clamped to the game's length. E.g. a start at 1000 with duration 30000 that finishes at
        // 40000 reports 30000.
        val played = (now - gameStart).coerceIn(0L, gameEnd - gameStart)
        onFinish?.invoke(g.score, g.skill, g.won, played)
        invalidate()
    }

    // ---- frame loop --------------------------------------------------------

    private val frame = Runnable { tick() }

    private fun ensureTicking() {
        // The loop runs while the view is attached, or while a game is on even if it is not.
        if (framePosted || !(isAttachedToWindow || game != null)) return
        framePosted = true
        // Resetting lastTick makes the first tick after a restart use dt 0, so nothing jumps.
        lastTick = 0L
        handler.post(frame)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ensureTicking()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handler.removeCallbacks(longPress)
        // With a game on, the frame keeps running so the game can still end and report while
        // detached.
        if (game == null) { handler.removeCallbacks(frame); framePosted = false }
    }

    private fun tick() {
        framePosted = false
        val now = SystemClock.uptimeMillis()
        // dt is capped at 50 ms, so a 200 ms stall advances the animation by only 0.05 s.
        val dt = if (lastTick == 0L) 0f else ((now - lastTick) / 1000f).coerceAtMost(0.05f)
        lastTick = now
        clock += dt
        // A drop counts as hard from 1.5 radii up.
        physics.step(dt, radius() * 1.5f)
        // The hop falls back under its own gravity.
        if (hop > 0f || hopV > 0f) {
            hop += hopV * dt
            // Hop gravity is 2400 dp/s². A full-strength hop at 380 dp/s peaks at about 30 dp.
            hopV -= 2400f * density * dt
            if (hop <= 0f) { hop = 0f; hopV = 0f }
        }
        // Eases at a rate of 12 per second: a 16 ms frame closes about 19% of the gap.
        voiceShown += (voice - voiceShown) * min(1f, dt * 12f)
        // A perk fades from 1 to 0 over 1.25 s.
        perk = (perk - dt * 0.8f).coerceAtLeast(0f)
        // After release the sideways offset decays at a rate of 6 per second.
        if (!physics.held) heldDx *= 1f - min(1f, dt * 6f)
        game?.let { g ->
            g.update(now)
            if (now >= gameEnd || g.outOfLives) finishMinigame(now)
        }
        invalidate()
        // The loop reschedules itself; once it stops, only ensureTicking starts it again.
        if (isAttachedToWindow || game != null) {
            framePosted = true
            handler.postDelayed(frame, FRAME_MS)
        }
    }

    // ---- drawing -----------------------------------------------------------

    private fun radius(): Float {
        val m = min(width, height).toFloat()
        // A sixth of the smaller side, roughly. Before layout, 60 dp is used.
        return if (m > 0f) m * 0.17f else 60f * density
    }

    /** The creature's resting centre, px; SceneObjectsView puts it at (0.5, 0.52) too. */
    private fun restY() = height * 0.52f

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val now = SystemClock.uptimeMillis()
        val g = game
        val d = density
        // The game's offset is in dp. A null offset means the game hides the creature.
        val off = if (g == null) ZERO else g.creatureOffset(now)
        if (off != null) drawCreature(canvas, now, off.x * d, off.y * d)
        if (g != null) {
            paint.reset(); paint.isAntiAlias = true
            g.draw(canvas, d, paint, now)
            drawHud(canvas, g, now)
        }
    }

    private fun drawCreature(canvas: Canvas, now: Long, ox: Float, oy: Float) {
        val r = radius()
        // Lean shifts the creature by up to a quarter radius.
        var cx = width / 2f + physics.lean * r * 0.25f + heldDx + ox
        var cy = restY() - physics.lift - hop + oy
        var sx = 1f; var sy = 1f; var rot = 0f
        // One breath lasts 3 s awake and 4.5 s asleep.
        val breath = sin(clock * 2f * PI.toFloat() / (if (sleeping) 4.5f else 3f))
        sy += 0.025f * breath; sx -= 0.015f * breath
        if (groove) {
            // The phase advances by π per beat, so |sin| rises and falls once per beat: at 120
            // bpm, ph reaches π after 500 ms.
            val ph = (now - grooveFrom) * grooveBpm / 60_000f * PI.toFloat()
            cy -= abs(sin(ph)) * r * 0.12f * grooveEnergy
            rot += sin(ph) * 6f * grooveEnergy
        }
        val m = motion
        if (m != null) {
            val t = (now - motionAt) / 1000f
            // A motion lasts 0.6 s and is cleared by the first frame drawn after that.
            if (t >= MOTION_S) motion = null else {
                val f = t / MOTION_S
                when (m) {
                    "HOP" -> cy -= sin(f * PI.toFloat()) * r * 0.5f
                    "NOD" -> cy += abs(sin(f * 2f * PI.toFloat())) * r * 0.08f
                    "WIGGLE" -> rot += sin(t * 25f) * 10f * (1f - f)
                    "SPIN" -> sx *= cos(f * 2f * PI.toFloat())
                    "SHAKE" -> cx += sin(t * 60f) * r * 0.08f * (1f - f)
                    "BOUNCE" -> { val k = sin(f * PI.toFloat()); sy *= 1f - 0.15f * k; sx *= 1f + 0.1f * k }
                }
            }
        }
        // Held up, it dangles.
        if (physics.held) rot += sin(clock * 9f) * 8f
        paint.reset(); paint.isAntiAlias = true
        // The aura takes the strongest of the voice, a perk (at most 0.4) or the groove's floor of
        // 0.25.
        val aura = max(voiceShown, max(perk * 0.4f, if (groove) 0.25f else 0f))
        if (aura > 0.01f) {
            paint.color = glow
            paint.alpha = (aura * 150).toInt().coerceIn(0, 255)
            canvas.drawCircle(cx, cy, r * (1.25f + 0.35f * aura), paint)
        }
        canvas.save()
        // Rotation and scale pivot on the creature's bottom (cy + r), so it sways and squashes on
        // its feet.
        canvas.rotate(rot, cx, cy + r)
        canvas.scale(sx, sy, cx, cy + r)
        GenomePortrait.draw(canvas, cx, cy, r, genome, body, mirrored)
        canvas.restore()
        paint.reset(); paint.isAntiAlias = true
        paint.textAlign = Paint.Align.CENTER
        if (voiceShown > 0.05f) {
            paint.color = glow; paint.alpha = (voiceShown * 255).toInt().coerceIn(0, 255)
            paint.textSize = r * 0.45f
            canvas.drawText("♪", cx + r * 0.95f, cy - r * (0.9f + 0.3f * sin(clock * 5f)), paint)
        }
        if (sleeping) {
            paint.color = Color.WHITE
            for (i in 0 until 3) {
                // Three z's are staggered by a third of a 3 s cycle; each one grows, rises and
                // fades.
                val f = ((clock / 3f + i / 3f) % 1f)
                paint.alpha = ((1f - f) * 220).toInt()
                paint.textSize = r * (0.22f + 0.18f * f)
                canvas.drawText("z", cx + r * (0.7f + 0.4f * f), cy - r * (0.8f + 0.9f * f), paint)
            }
        }
    }

    private fun drawHud(canvas: Canvas, g: StageGame, now: Long) {
        val d = density
        val w = width.toFloat()
        paint.reset(); paint.isAntiAlias = true
        // The time left, as a bar along the top.
        val left = ((gameEnd - now).toFloat() / (gameEnd - gameStart).coerceAtLeast(1L)).coerceIn(0f, 1f)
        paint.color = 0x44FFFFFF
        canvas.drawRect(0f, 0f, w, 4f * d, paint)
        paint.color = if (left > 0.25f) 0xFF8FE3FF.toInt() else 0xFFFF8FA3.toInt()
        canvas.drawRect(0f, 0f, w * left, 4f * d, paint)
        paint.textAlign = Paint.Align.CENTER
        paint.color = Color.WHITE
        paint.setShadowLayer(4f * d, 0f, 1f * d, Color.BLACK)
        paint.textSize = 18f * d
        canvas.drawText(g.hud(), w / 2f, 40f * d, paint)
        g.messageAt(now)?.let {
            paint.textSize = 22f * d
            paint.color = 0xFFF4C95D.toInt()
            canvas.drawText(it, w / 2f, 76f * d, paint)
        }
        paint.clearShadowLayer()
    }

    // ---- touches on the creature ---------------------------------------------

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // During a minigame the overlay takes the touches.
        if (game != null) return false
        val x = e.x; val y = e.y
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A touch that starts off the creature is not consumed, so views underneath can
                // take it.
                if (!isOverCreature(x, y)) return false
                touching = true
                downAt = e.eventTime; downX = x; downY = y; lastX = x; lastY = y
                path = 0f; reversals = 0; lastSign = 0f
                handler.postDelayed(longPress, LONG_PRESS_MS)
                notifyUserInteracted()
            }
            MotionEvent.ACTION_MOVE -> {
                if (!touching) return false
                if (physics.held) {
                    // The creature's centre follows the finger.
                    physics.holdAt(restY() - (y - grabDy))
                    heldDx = x - downX
                    invalidate()
                    return true
                }
                val dx = x - lastX
                path += hypot(dx, y - lastY)
                // Moving more than 8 dp from the down point cancels the pending grab.
                if (hypot(x - downX, y - downY) > SLOP_DP * density) handler.removeCallbacks(longPress)
                // Horizontal steps under 2 dp are too small to count as a reversal.
                if (abs(dx) > 2f * density) {
                    val s = sign(dx)
                    if (lastSign != 0f && s != lastSign) reversals++
                    lastSign = s
                }
                lastX = x; lastY = y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(longPress)
                if (!touching) return false
                touching = false
                // ensureTicking is needed because the fall only advances in tick().
                if (physics.held) { physics.release(); ensureTicking(); return true }
                // A cancel ends the touch without reporting any gesture.
                if (e.actionMasked == MotionEvent.ACTION_UP) classify(e.eventTime)
            }
        }
        return true
    }

    /** What the finished touch was: quick rubbing is a tickle, a longer glide a stroke, taps pokes. */
    private fun classify(t: Long) {
        val dur = (t - downAt).coerceAtLeast(1L)
        val r = radius()
        val type = when {
            // Tickle: three or more direction changes at a speed of at least 1.5 radii per second.
            // With r = 100 px, a 400 ms rub needs a path of 60 px.
            reversals >= 3 && path / dur * 1000f >= r * 1.5f -> InteractionType.TICKLE
            // Caress: a path of at least 0.9 radius over at least 200 ms.
            path >= r * 0.9f && dur >= 200L -> InteractionType.CARESS
            path < SLOP_DP * density && dur < 350L -> {
                pokes.addLast(t)
                // Only taps from the last 1.5 s are kept. The fourth one inside that window counts
                // as ANNOY and empties the list.
                while (t - pokes.first() > POKE_WINDOW_MS) pokes.removeFirst()
                // Fewer taps give null, so the function returns with neither a motion nor a
                // callback.
                if (pokes.size >= POKES) { pokes.clear(); InteractionType.ANNOY } else null
            }
            else -> null
        } ?: return
        // The creature reacts before the gesture is reported.
        playMotion(
            when (type) {
                InteractionType.TICKLE -> "WIGGLE"
                InteractionType.ANNOY -> "SHAKE"
                else -> "BOUNCE"
            }
        )
        onGesture?.invoke(type)
    }

    private companion object {
        /**
         * The offset used when no game runs, so the creature draws at its own place.
         */
        val ZERO = android.graphics.PointF(0f, 0f)
        val MOTIONS = setOf("HOP", "NOD", "WIGGLE", "SPIN", "SHAKE", "BOUNCE")
        const val MOTION_S = 0.6f
        const val FRAME_MS = 16L
        const val LONG_PRESS_MS = 450L
        const val SLOP_DP = 8f
        const val POKES = 4
        const val POKE_WINDOW_MS = 1500L
    }
}
