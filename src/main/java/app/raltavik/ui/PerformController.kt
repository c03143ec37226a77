/*
 * Drives two timed performances on a shared main-thread Handler and reports each result through
 * commit. Singing feeds mic levels, or zero-level frames while the creature hums, into a
 * SingSession for as long as the button is held; on release it answers with a composed melody.
 * Dancing plays beat ticks at absolute uptime targets from a DanceSession, scores button taps and
 * stage physics peaks, and ends after 16 s or on stop. mode, the floating panel and startedAt are
 * shared by both paths, and every start calls cancel first so only one performance runs at a time.
 */
package app.raltavik.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.raltavik.R
import app.raltavik.data.SoundEngine
import app.raltavik.domain.CreatureState
import app.raltavik.domain.DanceSession
import app.raltavik.domain.InteractionType
import app.raltavik.domain.Melody
import app.raltavik.domain.Note
import app.raltavik.domain.SingSession
import app.raltavik.sense.HapticEngine
import app.raltavik.sense.VoiceMeter
import app.raltavik.ui.creature.StagePhysics
import app.raltavik.ui.creature.StageView

/**
 * Runs the two interactive performances:
 *
 * SING — hold the note button to sing (mic amplitude drives the creature's
 *    voice glow), release to hear the creature answer with a melody. Without
 *    a working mic the creature hums its own melody while the button is held.
 *
 * DANCE — a rhythm game: tap the beat button (or trigger a stage physics peak)
 *    in time; the creature hops to the beat, and once the DanceSession has
 *    adapted to your timing it follows your tempo. Beat ticks are scheduled
 *    at absolute times.
 */
class PerformController(
    private val ctx: Context,
    private val host: FrameLayout,
    private val stage: StageView,
    private val physics: StagePhysics,
    private val sound: SoundEngine,
    private val haptics: HapticEngine,
    private val say: (String) -> Unit,
    private val commit: (InteractionType, Float) -> Unit,
    private val micGranted: () -> Boolean,
) {
    private enum class Mode { SING, DANCE }

    /**
     * All runnables, including mic level callbacks routed through onLevel, are expected to run
     * here, so the state fields below need no locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var mode: Mode? = null
    val isDancing: Boolean get() = mode == Mode.DANCE
    val isActive: Boolean get() = mode != null

    private var panel: View? = null
    private var panelButton: TextView? = null
    private var panelProgress: ProgressBar? = null

    // --- SING state -----------------------------------------------------

    private var meter: VoiceMeter? = null
    private var sing: SingSession? = null
    private var seed = 0
    private var active = 0.5f
    private var calm = 0.5f
    private var holdStart = 0L
    private var lastFrameAt = 0L
    private var humming = false
    private var humNotes: List<Note> = emptyList()
    private var humIdx = 0

    // --- DANCE state ----------------------------------------------------

    private var dance: DanceSession? = null
    private var beatN = 0
    private var followSaid = false
    private var grooveEnergy = 1f
    private var startedAt = 0L

    // ---- SING -----------------------------------------------------------

    fun startSing(s: CreatureState) {
        cancel()
        mode = Mode.SING
        // The creature id's hash is the base seed for both the hummed melody and the reply, tying
        // them to this creature.
        seed = s.id.hashCode()
        active = s.personality["active"] ?: 0.5f
        calm = s.personality["calm"] ?: 0.5f
        val hasMic = micGranted()
        showPanel(
            ctx.getString(if (hasMic) R.string.sing_hold_hint else R.string.sing_hold_hint_nomic),
            "🎤",
            onDown = { beginHold(hasMic) },
            onUp = { endHold() },
            progress = false,
        )
    }

    private fun beginHold(hasMic: Boolean) {
        // Ignores a second press while a hold is already being recorded.
        if (sing != null) return
        sing = SingSession(hasMic)
        holdStart = SystemClock.uptimeMillis()
        lastFrameAt = holdStart
        stage.notifyUserInteracted()
        var meterOn = false
        if (hasMic) {
            meter = VoiceMeter { level -> onLevel(level) }.also { m ->
                meterOn = m.start()
            }
            // If the meter fails to start, the session is rebuilt as mic-less so it scores the
            // hold the same way as the no-mic case.
            if (!meterOn) {
                meter = null
                sing = SingSession(false)
            }
        }
        if (!meterOn) {
            // No working mic: the creature hums its own melody while the button is held.
            humming = true
            hum(Melody.compose(seed, 8, active, calm), 0)
            // With no mic, holdTick supplies the zero-level frames that onLevel would otherwise
            // deliver.
            handler.post(holdTick)
        }
        // Caps a hold at 12 s; maxHold ends it as if the button had been released.
        handler.postDelayed(maxHold, 12_000)
    }

    private val holdTick = object : Runnable {
        override fun run() {
            val s = sing ?: return
            val now = SystemClock.uptimeMillis()
            // Passes the real time since the previous frame, roughly 50 ms, rather than assuming a
            // fixed step.
            s.onFrame(0f, now - lastFrameAt)
            lastFrameAt = now
            handler.postDelayed(this, 50)
        }
    }

    private val maxHold = Runnable { endHold() }

    private fun onLevel(level: Float) {
        val s = sing ?: return
        val now = SystemClock.uptimeMillis()
        s.onFrame(level, now - lastFrameAt)
        lastFrameAt = now
        stage.setVoice(level * 0.9f)
        panelButton?.let {
            // A level of 1.0 enlarges the button to 1.3x and a level of 0 leaves it at 1x.
            val pulse = 1f + 0.3f * level
            it.scaleX = pulse; it.scaleY = pulse
        }
    }

    private fun endHold() {
        val s = sing ?: return
        // Clearing sing first makes the method run once: a later button release or maxHold firing
        // returns at the guard.
        sing = null
        handler.removeCallbacks(holdTick)
        handler.removeCallbacks(maxHold)
        meter?.stop(); meter = null
        humming = false
        handler.removeCallbacks(humStep)
        stage.setVoice(0f)
        panelButton?.animate()?.scaleX(1f)?.scaleY(1f)?.setDuration(120)?.start()

        // A too-short hold keeps the panel and mode, so the user can press again.
        if (s.tooShort) {
            say(ctx.getString(R.string.sing_too_short))
            return
        }
        hidePanel()
        say(ctx.getString(R.string.sing_my_turn))
        val perf = s.performance()
        // The reply starts 450 ms after the prompt. Until done runs, mode stays SING, so cancel in
        // that window drops the reply and nothing is committed.
        handler.postDelayed({
            val reply = Melody.compose(
                seed = s.replyNotes() + seed,
                notes = s.replyNotes(),
                active = active,
                calm = calm,
            )
            playMelody(reply) {
                mode = null
                stage.setVoice(0f)
                commit(InteractionType.SING, perf)
                // The verdict is delayed 350 ms after the commit, and 0.7 separates the "great"
                // line from the "ok" line.
                handler.postDelayed({
                    say(ctx.getString(if (perf >= 0.7f) R.string.sing_done_great else R.string.sing_done_ok))
                }, 350)
            }
        }, 450)
    }

    private fun hum(notes: List<Note>, i: Int) {
        // The index wraps with modulo, so the hum loops over the melody until humming is cleared.
        if (!humming || notes.isEmpty()) return
        humNotes = notes
        val note = notes[i % notes.size]
        sound.play(SoundEngine.Sfx.NOTE, 0.32f, Melody.rate(note.semi - 5))
        stage.setVoice(0.55f)
        // Dims the glow at 75% of the note. With a 400 ms note it dims at 300 ms and the next note
        // starts at 400 ms. The humming check stops a late dim after release.
        handler.postDelayed({ if (humming) stage.setVoice(0.2f) }, (note.ms * 0.75f).toLong())
        humIdx = i + 1
        handler.postDelayed(humStep, note.ms.toLong())
    }
    private val humStep = Runnable {
        if (humming) hum(humNotes, humIdx)
    }

    /** Plays a melody note by note, then calls [done]. */
    private fun playMelody(notes: List<Note>, done: () -> Unit) {
        var t = 0L
        for (note in notes) {
            handler.postDelayed({
                sound.play(SoundEngine.Sfx.NOTE, 0.5f, Melody.rate(note.semi - 5))
                stage.setVoice(0.85f)
            }, t)
            handler.postDelayed({ stage.setVoice(0.15f) }, t + (note.ms * 0.8f).toLong())
            t += note.ms
        }
        handler.postDelayed({ stage.setVoice(0f); done() }, t + 150)
    }

    // ---- DANCE ----------------------------------------------------------

    fun startDance(s: CreatureState) {
        cancel()
        // A sleeping creature refuses. mode stays null and no panel is shown.
        if (s.sleeping) {
            say(ctx.getString(R.string.dance_sleeping))
            return
        }
        mode = Mode.DANCE
        val now = SystemClock.uptimeMillis()
        dance = DanceSession(
            bpm = DanceSession.bpmFor(s.personality["active"] ?: 0.5f, s.energy),
            startMs = now,
        )
        followSaid = false
        // Energy 0 gives 0.6, energy 50 gives 0.9 and energy 100 gives 1.2.
        grooveEnergy = 0.6f + 0.6f * (s.energy / 100f)
        stage.setGroove(true, dance!!.bpm, grooveEnergy)
        // Physics peaks go through the same scoring path as button taps.
        physics.setOnPeak { t -> userBeat(t) }
        showPanel(
            ctx.getString(R.string.dance_hint),
            ctx.getString(R.string.perform_beat),
            onDown = { userBeat(SystemClock.uptimeMillis()) },
            onUp = { },
            progress = true,
        )
        beatN = 0
        scheduleTick(now)
        handler.postDelayed(danceEnd, 16_000)
        handler.post(progressTick)
    }

    private fun scheduleTick(from: Long) {
        val d = dance ?: return
        // Removing the pending tick first keeps at most one tick queued, even when userBeat
        // reschedules.
        handler.removeCallbacks(tick)
        // absolute scheduling: no clock drift across the performance
        handler.postAtTime(tick, d.nextBeatAt(from))
    }

    private val tick = Runnable {
        if (dance == null) return@Runnable
        // beatN is incremented before the check, so beats 1, 5, 9 and so on get the louder accent.
        beatN++
        // beat tap, accented every 4th beat
        sound.play(SoundEngine.Sfx.BEAT, if (beatN % 4 == 1) 0.45f else 0.28f)
        // Asks for the next beat from 5 ms past now, so the lookup starts just after the tick that
        // has played.
        scheduleTick(SystemClock.uptimeMillis() + 5)
    }

    private val progressTick = object : Runnable {
        override fun run() {
            if (dance == null) return
            // Counts down from the panel's startedAt. At 4000 ms elapsed, 12000 ms are left, which
            // shows as 750 of 1000. After 16 s the value is clamped to 0.
            val left =
                16_000L - (SystemClock.uptimeMillis() - startedAt)
            panelProgress?.progress = ((left * 1000) / 16_000L)
                .toInt().coerceIn(0, 1000)
            handler.postDelayed(this, 100)
        }
    }

    private val danceEnd = Runnable { finishDance(report = true) }

    /**
     * Public so the button and the physics peak callback share one entry point. Calls outside a
     * dance are ignored.
     */
    fun userBeat(t: Long) {
        val d = dance ?: return
        when (d.onUserBeat(t)) {
            DanceSession.Hit.ON_BEAT -> { stage.beat(1f); haptics.tick() }
            DanceSession.Hit.OFF_BEAT -> stage.beat(0.3f)
            else -> Unit
        }
        // once the session has adapted to the user's tempo, the creature follows it
        if (d.adapted && !followSaid) {
            followSaid = true
            stage.setGroove(true, d.bpm, grooveEnergy)
            scheduleTick(t)
            say(ctx.getString(R.string.dance_follow))
        }
    }

    private fun finishDance(report: Boolean) {
        // Nulling dance first makes repeat calls no-ops and makes any tick or progressTick already
        // queued return at its guard.
        val d = dance ?: return
        dance = null
        mode = null
        handler.removeCallbacks(tick)
        handler.removeCallbacks(danceEnd)
        handler.removeCallbacks(progressTick)
        physics.setOnPeak(null)
        stage.setGroove(false)
        hidePanel()
        val now = SystemClock.uptimeMillis()
        // Dances shorter than 4 s are never committed, even when a report is requested.
        if (report && now - startedAt >= 4000) {
            val perf = d.performance(now)
            commit(InteractionType.DANCE, perf)
            handler.postDelayed({
                say(ctx.getString(if (perf >= 0.7f) R.string.dance_done_great else R.string.dance_done_ok))
            }, 350)
        }
    }

    /** Tear down anything in progress. */
    fun cancel(report: Boolean = false) {
        // The SING branch clears every pending runnable on the handler, which covers hum steps,
        // glow dims and a queued reply melody.
        when (mode) {
            Mode.SING -> { sing = null; meter?.stop(); meter = null; humming = false
                handler.removeCallbacksAndMessages(null); stage.setVoice(0f); hidePanel(); mode = null }
            Mode.DANCE -> finishDance(report)
            null -> Unit
        }
    }

    // ---- Performance control panel --------------------------------------

    /**
     * @param onDown/onUp fire on press and release of the button, so both
     *   hold duration and tap timing can be measured.
     */
    private fun showPanel(
        caption: String,
        buttonText: String,
        onDown: () -> Unit,
        onUp: () -> Unit,
        progress: Boolean,
    ) {
        // Only one panel exists at a time, and startedAt restarts with each panel shown.
        hidePanel()
        startedAt = SystemClock.uptimeMillis()
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(18), dp(12), dp(18), dp(12))
            background = GradientDrawable().apply {
                cornerRadius = dp(22).toFloat()
                setColor(Color.argb(215, 22, 24, 58))
            }
            elevation = dp(8).toFloat()
            // A clickable container consumes touches, so taps on the panel's padding do not reach
            // the stage below.
            isClickable = true
            minimumWidth = dp(260)
        }
        box.addView(TextView(ctx).apply {
            text = caption
            setTextColor(Color.WHITE)
            textSize = 15f
            gravity = Gravity.CENTER
            maxWidth = dp(280)
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        if (progress) {
            panelProgress = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 1000; this.progress = 1000
            }
            box.addView(panelProgress, LinearLayout.LayoutParams(dp(180), dp(6)).apply {
                topMargin = dp(8)
            })
        }
        panelButton = TextView(ctx).apply {
            text = buttonText
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            // Captions of up to two UTF-16 chars, such as the mic emoji, use the large size.
            textSize = if (buttonText.length <= 2) 34f else 18f
            typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.rgb(108, 92, 231))
                setStroke(dp(3), Color.argb(160, 255, 255, 255))
            }
            contentDescription = caption
            // Returning true keeps the button receiving the gesture, so onUp gets the release.
            // ACTION_CANCEL counts as a release so a hold cannot get stuck.
            setOnTouchListener { v, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> { v.isPressed = true; onDown() }
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> { v.isPressed = false; onUp() }
                }
                true
            }
        }
        box.addView(panelButton, LinearLayout.LayoutParams(dp(92), dp(92)).apply {
            topMargin = dp(10)
        })
        box.addView(TextView(ctx).apply {
            text = ctx.getString(R.string.perform_stop)
            setTextColor(Color.argb(200, 255, 255, 255))
            textSize = 14f
            setPadding(dp(16), dp(10), dp(16), dp(4))
            gravity = Gravity.CENTER
            // Stopping a dance still reports it, subject to the 4 s minimum. Stopping a song
            // discards it.
            setOnClickListener { if (mode == Mode.DANCE) finishDance(true) else cancel() }
        })
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL or Gravity.TOP,
        ).apply { topMargin = dp(96) }
        box.alpha = 0f
        host.addView(box, lp)
        box.animate().alpha(1f).setDuration(160).start()
        panel = box
    }

    private fun hidePanel() {
        val p = panel ?: return
        // The references are cleared at once so later updates skip the fading view. The view is
        // removed from host only after the 140 ms fade.
        panel = null
        panelButton = null
        panelProgress = null
        p.animate().alpha(0f).setDuration(140).withEndAction { host.removeView(p) }.start()
    }

    /**
     * The result is truncated. At density 2.75, dp(18) gives 49.
     */
    private fun dp(v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()
}
