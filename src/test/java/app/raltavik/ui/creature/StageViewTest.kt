/*
 * Drives StageView under Robolectric at a fixed 360 × 640 size. Each of six minigames is played
 * once to a win and once to a loss through minigamePointer. A dance is fed accelerometer bobs
 * through a shadow sensor until PerformController commits it. Real touch events on an attached
 * view are checked for a stroke, a grab and a hard drop. Time moves only when step idles the main
 * looper, which also advances the SystemClock that now() reads, so every timed behaviour is
 * stepped explicitly.
 */
package app.raltavik.ui.creature

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import app.raltavik.RaltavikApp
import app.raltavik.domain.CreatureState
import app.raltavik.domain.DanceSession
import app.raltavik.domain.InteractionType
import app.raltavik.ui.PerformController
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class StageViewTest {
    private val app = RuntimeEnvironment.getApplication() as RaltavikApp

    private fun now() = SystemClock.uptimeMillis()
    /**
     * Idling the paused main looper runs every message due within ms and moves the clock forward
     * by the same amount.
     */
    private fun step(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /**
     * An exact measure and layout give the game a known size, so coordinates such as the centre
     * (180, 320) mean the same in every run.
     */
    private fun stage() = StageView(app).apply {
        measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
        layout(0, 0, 360, 640)
    }

    private fun StageView.tap(x: Float, y: Float) { minigamePointer("down", x, y); minigamePointer("up", x, y) }

    /**
     * dx and dy act as a direction: the pointer goes 40 px and then 80 px along it from the
     * centre. For example, dx 1 and dy 0 moves to (220, 320) and lifts at (260, 320).
     */
    private fun StageView.swipe(dx: Float, dy: Float) {
        minigamePointer("down", 180f, 320f)
        minigamePointer("move", 180f + dx * 40f, 320f + dy * 40f)
        minigamePointer("up", 180f + dx * 80f, 320f + dy * 80f)
    }

    /** Plays [wire] with [player] acting every 10 ms until the stage reports the run; returns "won". */
    private fun <G : StageGame> play(wire: String, player: StageView.(G) -> Unit): Boolean {
        val s = stage()
        var won: Boolean? = null
        // A winning run must also report a raw score above zero; the other two callback arguments
        // are ignored.
        s.setOnMinigameFinish { raw, _, w, _ -> won = w; if (w) assertTrue(raw > 0) }
        s.startMinigame(wire, 0f, 30_000)
        // The loop has no step limit of its own; it ends only when the finish callback sets won.
        while (won == null) {
            step(10)
            @Suppress("UNCHECKED_CAST")
            (s.game as G?)?.let { s.player(it) }
        }
        return won!!
    }

    @Test fun hideSeek() {
        assertTrue(play<HideSeekGame>("hide_seek") { g ->
            if (g.seeking(now())) g.bushPoint(g.hidden, now()).let { tap(it.x, it.y) } })
        // The neighbouring bush wraps around, so with hidden 2 of 3 spots the tap goes to bush 0,
        // never the right one.
        assertFalse(play<HideSeekGame>("hide_seek") { g ->
            if (g.seeking(now())) g.bushPoint((g.hidden + 1) % g.spots, now()).let { tap(it.x, it.y) } })
    }

    @Test fun rhythmEcho() {
        var round = -1L
        val plan = ArrayDeque<Long>()
        // Taps the rhythm back with the pattern's gaps.
        assertTrue(play<RhythmEchoGame>("rhythm_echo") { g ->
            if (g.repeatFrom in 0..now() && round != g.repeatFrom) {
                round = g.repeatFrom
                var t = now(); plan.clear(); plan += t
                g.pattern.forEach { t += it; plan += t }
            }
            // At most one due tap fires per 10 ms step, so each tap lands within one step of its
            // planned time.
            if (plan.isNotEmpty() && now() >= plan.first()) { plan.removeFirst(); tap(180f, 500f) }
        })
        // round is reset so that the second run's first round is not mistaken for one already
        // answered.
        round = -1L
        // One tap for a three-beat rhythm misses.
        assertFalse(play<RhythmEchoGame>("rhythm_echo") { g ->
            if (g.repeatFrom in 0..now() && round != g.repeatFrom) { round = g.repeatFrom; tap(180f, 500f) }
        })
    }

    @Test fun catchLight() {
        // Tapping the first mote on every step wins; a fixed tap near the corner at (2, 2) is
        // expected to miss every mote.
        assertTrue(play<CatchLightGame>("catch_light") { g -> g.motes.firstOrNull()?.let { tap(it.x, it.y) } })
        assertFalse(play<CatchLightGame>("catch_light") { _ -> tap(2f, 2f) })
    }

    @Test fun mirrorMove() {
        // The swipe follows dir only while answering; the losing run swipes the opposite way.
        assertTrue(play<MirrorMoveGame>("mirror_move") { g -> g.dir?.takeIf { g.answering(now()) }?.let { swipe(it.dx, it.dy) } })
        assertFalse(play<MirrorMoveGame>("mirror_move") { g -> g.dir?.takeIf { g.answering(now()) }?.let { swipe(-it.dx, -it.dy) } })
    }

    @Test fun skyTrace() {
        assertTrue(play<SkyTraceGame>("sky_trace") { g ->
            val dots = g.dots.toList()
            if (dots.isNotEmpty()) {
                // The trace presses on the first dot, moves through every dot in order, and lifts
                // on the last. The losing run taps the bottom-left corner instead.
                minigamePointer("down", dots[0].x, dots[0].y)
                dots.forEach { minigamePointer("move", it.x, it.y) }
                minigamePointer("up", dots.last().x, dots.last().y)
            }
        })
        assertFalse(play<SkyTraceGame>("sky_trace") { g -> if (g.dots.isNotEmpty()) tap(2f, 630f) })
    }

    @Test fun quickTap() {
        // The winning run taps the star only once showing is true; the losing run taps it at once.
        assertTrue(play<QuickTapGame>("quick_tap") { g -> if (g.showing(now())) tap(g.star.x, g.star.y) })
        // Tapping before the star shows is a false start.
        assertFalse(play<QuickTapGame>("quick_tap") { g -> tap(g.star.x, g.star.y) })
    }

    @Test fun danceBeatsFromThePhoneReachPerformController() {
        val s = stage()
        val sm = app.getSystemService(SensorManager::class.java)!!
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The accelerometer is added to the shadow SensorManager before physics.attach(), so it
        // already exists when the physics starts listening.
        shadowOf(sm).addSensor(accel)
        s.physics.attach()
        var committed: Pair<InteractionType, Float>? = null
        // The PerformController gets a bare FrameLayout, a silent say, a commit that records the
        // type and score, and no microphone, so only the phone's movement can carry the beat.
        val perform = PerformController(app, FrameLayout(app), s, s.physics, app.sound, app.haptics,
            say = {}, commit = { t, p -> committed = t to p }, micGranted = { false })
        val state = CreatureState(
            id = "c1", name = "Ral", energy = 50f, bond = 50f, curiosity = 50f, calm = 50f,
            personality = mapOf("active" to 0.5f), dominantForm = "aura_dragon", settled = false,
            settledForm = null, sleeping = false, mood = "content", timeOfDay = 12f, isNight = false, ageDays = 1f,
        )
        perform.startDance(state)
        val start = now()
        // period is the time of one beat in ms. For example, if bpmFor(0.5, 50) gave 120, it would
        // be 500 ms. The arguments match the state's active personality of 0.5 and energy of 50.
        val period = 60_000f / DanceSession.bpmFor(0.5f, 50f)
        // A bob of the phone on every beat: a jolt, then rest.
        for (k in 1..26) {
            // Each wait aims at start + k beats rather than adding period each time, so rounding
            // to whole ms never drifts across the 26 beats.
            step(start + (k * period).roundToLong() - now())
            // A y reading of 15 followed by 9.81 (gravity alone) makes one jolt and one rest per
            // beat.
            for (y in floatArrayOf(15f, 9.81f)) {
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, floatArrayOf(0f, y, 0f)).build())
            }
        }
        // Three more seconds after the last beat let the dance finish and call commit.
        step(3_000)
        assertEquals(InteractionType.DANCE, committed?.first)
        // The second value is the score passed to commit; it must exceed 0.8 when every bob falls
        // on a beat.
        assertTrue(committed!!.second > 0.8f)
    }

    @Test fun strokeGrabAndDropOnTheCreature() {
        // A real activity attaches the view, so it receives a size and touch dispatch; step(50)
        // gives layout time to run before width and height are read.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val s = StageView(activity)
        activity.setContentView(s)
        step(50)
        val gestures = ArrayList<InteractionType>()
        var grabbed = false
        var hardDrop: Boolean? = null
        s.onGesture = { gestures += it }
        s.physics.onGrab = { grabbed = true }
        s.physics.onDrop = { hardDrop = it }
        // r and the centre (cx, cy) are where the test expects the creature's body: 17 % of the
        // smaller side, and 52 % down the height. For example, a 360 × 640 view gives r = 61.2 and
        // a centre of (180, 332.8).
        val r = minOf(s.width, s.height) * 0.17f
        val cx = s.width / 2f; val cy = s.height * 0.52f
        fun touch(action: Int, x: Float, y: Float) =
            s.dispatchTouchEvent(MotionEvent.obtain(now(), now(), action, x, y, 0))
        // A slow glide across it is a stroke.
        touch(MotionEvent.ACTION_DOWN, cx - r / 2, cy)
        // Six moves of 0.2 r, 60 ms apart, carry the finger from cx − r/2 to cx + 0.7 r over 360
        // ms. That is slow enough to count as a caress.
        for (i in 1..6) { step(60); touch(MotionEvent.ACTION_MOVE, cx - r / 2 + i * r * 0.2f, cy) }
        touch(MotionEvent.ACTION_UP, cx + r * 0.7f, cy)
        assertEquals(listOf(InteractionType.CARESS), gestures)
        // A long press picks it up; lifted high and let go, it lands hard.
        touch(MotionEvent.ACTION_DOWN, cx, cy)
        // Holding still for 500 ms after the press is what triggers onGrab.
        step(500)
        assertTrue(grabbed)
        // The creature is lifted 3 r above its centre before release. The 1500 ms that follow give
        // the fall time to end and report a hard drop.
        touch(MotionEvent.ACTION_MOVE, cx, cy - 3 * r)
        touch(MotionEvent.ACTION_UP, cx, cy - 3 * r)
        step(1500)
        assertEquals(true, hardDrop)
    }
}
