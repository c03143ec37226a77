package app.raltavik.domain

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * A dance round's beat grid: a metronome at [bpm] anchored at [startMs].
 * Player taps are scored against the nearest beat, and the tempo follows
 * a steady tapping cadence.
 */
class DanceSession(bpm: Float, private val startMs: Long) {
    /**
     * The starting tempo is clamped too, so `periodMs` stays between 400 and about 857 ms.
     */
    var bpm = bpm.coerceIn(MIN_BPM, MAX_BPM)
        private set
    private var anchorMs = startMs
    private var anchorBeat = 0L
    private val hitBeats = HashSet<Long>()

    /** Number of taps reported. */
    var userBeats = 0
        private set
    /** True once the tempo has been re-derived from the player's taps. */
    var adapted = false
        private set
    private val taps = ArrayDeque<Long>()

    val periodMs get() = 60_000f / bpm
    val hits get() = hitBeats.size

    /**
     * This gives a fractional beat index. At 120 BPM (500 ms period), 1250 ms after the anchor is
     * beat 2.5. Counting on from `anchorBeat` keeps beat numbers continuous after a re-anchor.
     */
    private fun beatPos(t: Long) = anchorBeat + (t - anchorMs) / periodMs

    /** Time of the next beat after `t`, measured from the current anchor. */
    fun nextBeatAt(t: Long): Long {
        val nextBeat = floor(beatPos(t)).toLong() + 1
        return anchorMs + ((nextBeat - anchorBeat) * periodMs).toLong()
    }

    /** Whole beats elapsed on the grid, never negative. */
    fun beatsElapsed(t: Long) = floor(beatPos(t)).toInt().coerceAtLeast(0)

    enum class Hit { ON_BEAT, OFF_BEAT }

    /** A player beat at `t`. The tempo may first follow the recent taps;
        then |beatPos − nearestBeat| ≤ TOLERANCE (with a non-negative
        nearest beat) counts as a hit on that beat. */
    fun onUserBeat(t: Long): Hit {
        userBeats++
        taps.addLast(t)
        // Only the last 5 taps are kept, which gives 4 intervals.
        while (taps.size > 5) taps.removeFirst()
        // The tempo is followed before scoring. A tap that re-anchors the grid sits exactly on a
        // beat, so it scores ON_BEAT.
        maybeFollow(t)
        val pos = beatPos(t)
        val nearest = pos.roundToInt().toLong()
        // `nearest >= 0` rejects taps that snap to beats before the start.
        return if (abs(pos - nearest) <= TOLERANCE && nearest >= 0) {
            // The set counts each beat once, so two taps near the same beat add only one hit.
            hitBeats.add(nearest)
            Hit.ON_BEAT
        } else Hit.OFF_BEAT
    }

    /** After 5 taps with a steady cadence, re-derive BPM from their
        intervals (within 70–150), re-anchor the grid at `t`, and clear
        the buffer. */
    private fun maybeFollow(t: Long) {
        if (taps.size < 5) return
        val iv = taps.zipWithNext { a, b -> (b - a).toFloat() }
        val mean = iv.average().toFloat()
        if (mean <= 0f) return
        // Example: intervals of 500, 520 and 480 have a mean of 500 and a spread of 20/500 = 0.04.
        val spread = iv.maxOf { abs(it - mean) } / mean
        if (spread > 0.15f) return                 // gate: only a real rhythm
        val userBpm = 60_000f / mean
        if (userBpm !in MIN_BPM..MAX_BPM) return
        // Within 8% of the current tempo, the grid is left alone rather than re-anchored on small
        // drift.
        if (abs(userBpm - bpm) / bpm < 0.08f) return // locked-in already
        // The beat index is taken on the old tempo's grid before the tempo changes.
        anchorBeat = beatPos(t).roundToInt().toLong()
        bpm = userBpm
        anchorMs = t
        adapted = true
        // After the tempo changes, the next change needs 5 fresh taps.
        taps.clear()
    }

    /** Hits relative to 60% of the elapsed beats, clamped to 0..1. */
    fun performance(t: Long): Float {
        val n = beatsElapsed(t)
        // Hits on 60% of the beats already give 1.0. Over 20 beats, 12 hits give 1.0 and 6 hits
        // give 0.5.
        return if (n <= 0) 0f else (hits.toFloat() / (n * 0.6f)).coerceIn(0f, 1f)
    }

    companion object {
        const val MIN_BPM = 70f
        const val MAX_BPM = 150f
        /** Hit window, as a fraction of a beat on either side. */
        const val TOLERANCE = 0.22f
        const val DURATION_MS = 16_000L

        /** Dance tempo: 84–132 BPM from `active` (0..1), slowed when
            energy is below 30 and quickened when above 75, clamped to
            MIN_BPM..MAX_BPM. */
        fun bpmFor(active: Float, energy: Float): Float {
            // Example: active 0.5 gives 108, and energy 20 lowers it to 95.04. With these
            // constants the result stays within 73.92–138.6, so the clamp is not reached.
            val base = 84f + 48f * active.coerceIn(0f, 1f)
            val tilt = when { energy < 30f -> 0.88f; energy > 75f -> 1.05f; else -> 1f }
            return (base * tilt).coerceIn(MIN_BPM, MAX_BPM)
        }
    }
}
