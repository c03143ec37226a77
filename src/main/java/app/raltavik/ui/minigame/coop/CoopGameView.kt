/*
 * Base for the co-op minigame views: it keeps the latest session, draws the background, a
 * two-colour score bar and the buttons, and routes button taps. Subclasses fill buttons in
 * layoutButtons and paint their scene in drawGame. drawGame runs after the score bar and before
 * the buttons, so the buttons sit on top. layoutButtons runs on every size change and on every
 * session update once the view has a width, so each implementation must clear buttons before
 * adding rows.
 */
package app.raltavik.ui.minigame.coop

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import app.raltavik.domain.PlaydateCoopSession

/**
 * What the three co-op games share: the last session state drawn as a score bar along the top, and
 * tappable buttons laid out by each game from that state.
 */
abstract class CoopGameView(context: Context) : View(context) {

    /**
     * A hit area in view pixels, its text, and the action run on release.
     */
    protected class Button(val rect: RectF, val label: String, val onTap: () -> Unit)

    /** The last session state given to [updateSession]. */
    var session: PlaydateCoopSession? = null
        private set

    protected val buttons = ArrayList<Button>()
    protected val dp = resources.displayMetrics.density
    protected val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    protected val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2 * dp }
    protected val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 16 * dp; textAlign = Paint.Align.CENTER
    }

    fun updateSession(session: PlaydateCoopSession) {
        this.session = session
        // Before the first layout the width is 0, and onSizeChanged does the layout once the size
        // is known.
        if (width > 0) layoutButtons(width.toFloat(), height.toFloat())
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = layoutButtons(w.toFloat(), h.toFloat())

    /** Fills [buttons] for a view of w × h from the current [session]. */
    protected abstract fun layoutButtons(w: Float, h: Float)

    protected abstract fun drawGame(c: Canvas, s: PlaydateCoopSession)

    override fun onDraw(c: Canvas) {
        c.drawColor(0xFF1B1E38.toInt())
        val s = session ?: return
        // Score bar: my share and my partner's share of the target, side by side.
        val w = width.toFloat(); val top = 8 * dp; val bar = 10 * dp
        val mine = if (s.isHost) s.scoreHost else s.scoreVisitor
        val theirs = if (s.isHost) s.scoreVisitor else s.scoreHost
        // Clamped to at least 1 so a zero target cannot divide by zero.
        val target = s.targetScore.coerceAtLeast(1).toFloat()
        fill.color = 0xFF383E6E.toInt(); c.drawRect(16 * dp, top, w - 16 * dp, top + bar, fill)
        val span = w - 32 * dp
        val a = span * (mine / target).coerceIn(0f, 1f)
        // The partner's segment is capped at what the player's segment leaves, so the two never
        // overrun the bar. With target 100, mine 70 and theirs 50, the segments are 70% and 30%.
        val b = span * (theirs / target).coerceIn(0f, 1f - a / span)
        fill.color = 0xFFFFC857.toInt(); c.drawRect(16 * dp, top, 16 * dp + a, top + bar, fill)
        fill.color = 0xFF4ED1C5.toInt(); c.drawRect(16 * dp + a, top, 16 * dp + a + b, top + bar, fill)
        drawGame(c, s)
        for (btn in buttons) {
            fill.color = 0xFF2A2F55.toInt(); c.drawRoundRect(btn.rect, 10 * dp, 10 * dp, fill)
            stroke.color = 0xFFFFC857.toInt(); c.drawRoundRect(btn.rect, 10 * dp, 10 * dp, stroke)
            label(c, btn.label, btn.rect.centerX(), btn.rect.centerY(), Color.WHITE)
        }
    }

    /**
     * Size is in dp. The baseline is shifted by half of descent plus ascent, which centres the
     * text vertically on cy.
     */
    protected fun label(c: Canvas, s: String, x: Float, cy: Float, color: Int, size: Float = 16f) {
        text.color = color; text.textSize = size * dp
        c.drawText(s, x, cy - (text.descent() + text.ascent()) / 2, text)
    }

    /** A row of buttons for [values] across the width, with their bottom at [bottom]. */
    protected fun buttonRow(
        w: Float, bottom: Float, values: List<String>, labelOf: (String) -> String = { it }, onTap: (String) -> Unit,
    ) {
        if (values.isEmpty()) return
        val gap = 8 * dp; val h = 48 * dp
        // Equal widths with a gap at both edges and between buttons; with dp 1, width 400 and
        // three values, each button is (400 − 32) / 3 ≈ 122.7 wide. Buttons are appended, not
        // replaced.
        val bw = (w - gap * (values.size + 1)) / values.size
        values.forEachIndexed { i, v ->
            val x = gap + i * (bw + gap)
            buttons += Button(RectF(x, bottom - h, x + bw, bottom), labelOf(v)) { onTap(v) }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_UP) {
            buttons.firstOrNull { it.rect.contains(e.x, e.y) }?.let { performClick(); it.onTap(); return true }
        }
        // Claiming ACTION_DOWN lets this view receive the matching ACTION_UP; a release outside
        // every button falls through to View.
        return e.actionMasked == MotionEvent.ACTION_DOWN || super.onTouchEvent(e)
    }

    override fun performClick(): Boolean = super.performClick()
}
