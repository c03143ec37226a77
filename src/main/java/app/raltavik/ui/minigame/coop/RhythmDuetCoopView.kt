/*
 * Runs a four-lane rhythm game on the device clock and reports each hit and the final score
 * through callbacks. The note count and tempo come from state_data, and the lane of each note
 * cycles through PATTERN. Every note time is measured from startAt, which is set the first time
 * layout runs with a session. drawGame paints the falling notes and also drives the loop by
 * posting the next animation frame until the song ends. Touches fill hit, which sets the note
 * colours and the final score.
 */
package app.raltavik.ui.minigame.coop

import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import app.raltavik.domain.PlaydateCoopSession
import kotlin.math.abs

/**
 * Rhythm Duet: notes fall down four lanes towards a line; tap the lane as a note crosses it. The
 * song is state_data.notes notes long at state_data.bpm; notes the duo already played (up to
 * state_data.last_note_index) are drawn as done.
 */
class RhythmDuetCoopView(context: Context) : CoopGameView(context) {

    var onNoteHit: ((Double, Int) -> Unit)? = null
    var onFinishSong: ((Int) -> Unit)? = null
    var onSfx: ((String, Float) -> Unit)? = null

    private var startAt = 0L
    private val hit = HashMap<Int, Double>()
    private var finished = false

    /** The lane of each note. */
    private fun notes(s: PlaydateCoopSession): List<Int> = List(s.stateData.optInt("notes", 16)) { PATTERN[it % PATTERN.size] }
    /**
     * Milliseconds per beat, with bpm kept in 30..300; the default 96 gives 625.
     */
    private fun tempo(s: PlaydateCoopSession) = 60_000L / s.stateData.optInt("bpm", 96).coerceIn(30, 300)
    /**
     * Note i is due two seconds after start plus i beats; at 96 bpm, note 3 is due 3,875 ms after
     * startAt.
     */
    private fun noteAt(s: PlaydateCoopSession, i: Int) = startAt + LEAD_MS + i * tempo(s)

    override fun layoutButtons(w: Float, h: Float) {
        buttons.clear()
        // A startAt of 0 means not started, so later layouts do not restart the song.
        if (session != null && startAt == 0L) startAt = SystemClock.uptimeMillis()
    }

    override fun drawGame(c: Canvas, s: PlaydateCoopSession) {
        val now = SystemClock.uptimeMillis()
        val lineY = height * 0.82f
        val laneW = width / LANES.toFloat()
        val done = s.stateData.optInt("last_note_index", -1)
        for (l in 0 until LANES) {
            fill.color = if (l % 2 == 0) 0xFF22264A.toInt() else 0xFF262B52.toInt()
            c.drawRect(l * laneW, 28 * dp, (l + 1) * laneW, height.toFloat(), fill)
        }
        stroke.color = 0xFFFFC857.toInt(); c.drawLine(0f, lineY, width.toFloat(), lineY, stroke)
        notes(s).forEachIndexed { i, lane ->
            val y = lineY - (noteAt(s, i) - now) * lineY / FALL_MS
            if (y < 28 * dp || y > height + 20 * dp) return@forEachIndexed
            fill.color = when {
                hit.containsKey(i) -> 0xFF7BE495.toInt()
                i <= done -> 0xFF4ED1C5.toInt()   // played by the partner
                else -> LANE_COLORS[lane]
            }
            c.drawCircle((lane + 0.5f) * laneW, y, laneW * 0.28f, fill)
        }
        val total = notes(s).size
        // The song ends WINDOW_MS after the last note is due, so that note can still be hit.
        // Example: 16 notes with 8 hits of 0.5 accuracy report 25.
        if (!finished && total > 0 && now > noteAt(s, total - 1) + WINDOW_MS) {
            finished = true
            // 0..100 from the accuracy of the notes this player hit.
            onFinishSong?.invoke((hit.values.sum() * 100 / total).toInt())
        }
        if (!finished) postInvalidateOnAnimation()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val s = session ?: return super.onTouchEvent(e)
        if (e.actionMasked != MotionEvent.ACTION_DOWN || finished) return super.onTouchEvent(e)
        // The lane comes from x, clamped so a touch on the right edge still maps to lane 3.
        val lane = (e.x / (width / LANES.toFloat())).toInt().coerceIn(0, LANES - 1)
        val now = SystemClock.uptimeMillis()
        // The nearest note of this lane still open within the window.
        val i = notes(s).indices.filter { notes(s)[it] == lane && it !in hit }
            .minByOrNull { abs(noteAt(s, it) - now) }
            ?.takeIf { abs(noteAt(s, it) - now) <= WINDOW_MS }
        if (i == null) {
            onSfx?.invoke("miss", 0.7f)
        } else {
            // Linear from 1 on time to 0 at the window edge, so 100 ms off gives 0.6. Recording
            // the index in hit stops the same note counting twice.
            val accuracy = 1.0 - abs(noteAt(s, i) - now).toDouble() / WINDOW_MS
            hit[i] = accuracy
            onSfx?.invoke("note", PITCHES[lane])
            onNoteHit?.invoke(accuracy, i)
        }
        performClick()
        invalidate()
        return true
    }

    private companion object {
        const val LANES = 4
        const val LEAD_MS = 2_000L
        const val FALL_MS = 1_600f
        const val WINDOW_MS = 250L
        val PATTERN = intArrayOf(0, 1, 2, 3, 2, 1, 0, 2, 1, 3, 2, 0, 1, 2, 3, 3)
        val PITCHES = floatArrayOf(0.8f, 1.0f, 1.2f, 1.5f)
        val LANE_COLORS = intArrayOf(0xFFFF6B8B.toInt(), 0xFFFFC857.toInt(), 0xFF7FB7FF.toInt(), 0xFFB48CFF.toInt())
    }
}
