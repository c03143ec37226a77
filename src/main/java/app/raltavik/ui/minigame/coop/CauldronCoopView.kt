/*
 * Draws a co-op recipe game from the session's state_data: the recipe list, a pot whose inner
 * colour shifts from purple to green as current_step advances, and one button per distinct
 * ingredient. The base class calls layoutButtons on size and session changes, which sets the pot
 * geometry before drawing and touch handling read it. A touch that starts on the pot is tracked as
 * a circular drag and turned into a stir count on release. Every other touch goes to the base
 * class button handling, and actions leave only through the callbacks.
 */
package app.raltavik.ui.minigame.coop

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import app.raltavik.domain.PlaydateCoopSession
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min

/**
 * Magic Cauldron: the recipe's steps in order, each an ingredient one of the two players adds or
 * a stir. Tap an ingredient to drop it in; circle a finger around the pot to stir.
 */
class CauldronCoopView(context: Context) : CoopGameView(context) {

    var onAddIngredient: ((String) -> Unit)? = null
    var onStir: ((Int) -> Unit)? = null
    var onSfx: ((String) -> Unit)? = null

    private var potX = 0f; private var potY = 0f; private var potR = 0f
    private var stirring = false
    private var lastAngle = 0.0
    private var turned = 0.0

    /**
     * Reads recipe_steps as a list of objects; a missing array gives an empty list, and entries
     * that are not objects are dropped.
     */
    private fun steps(s: PlaydateCoopSession) = s.stateData.optJSONArray("recipe_steps")
        ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()

    override fun layoutButtons(w: Float, h: Float) {
        buttons.clear()
        potX = w / 2; potY = h * 0.55f; potR = min(w, h) * 0.22f
        val s = session ?: return
        // Repeated ingredients collapse to one button, so an item the recipe uses twice is still
        // offered once.
        val items = steps(s).filter { it.optString("kind") == "ingredient" }.map { it.optString("item") }.distinct()
        buttonRow(w, h - 12 * dp, items) { item -> onSfx?.invoke("splash"); onAddIngredient?.invoke(item) }
    }

    override fun drawGame(c: Canvas, s: PlaydateCoopSession) {
        val current = s.stateData.optInt("current_step", 0)
        // The recipe, one line per step: done ✓, current in gold, the rest dim.
        steps(s).forEachIndexed { i, st ->
            val what = if (st.optString("kind") == "stir") "🥄" else st.optString("item")
            val who = if (st.optString("required_by") == s.myRole) "★" else "☆"
            val color = when { i < current -> 0xFF7BE495.toInt(); i == current -> 0xFFFFC857.toInt(); else -> 0x99FFFFFF.toInt() }
            label(c, (if (i < current) "✓ " else "") + "$who $what", width / 2f, 40 * dp + i * 22 * dp, color, 15f)
        }
        // The pot fills with colour as the recipe advances.
        val done = if (steps(s).isEmpty()) 0f else current.toFloat() / steps(s).size
        fill.color = 0xFF3A2E4F.toInt(); c.drawCircle(potX, potY, potR, fill)
        fill.color = blend(0xFF5B4B8A.toInt(), 0xFF7BE495.toInt(), done.coerceIn(0f, 1f))
        c.drawCircle(potX, potY, potR * 0.8f, fill)
        stroke.color = 0xFF0D0F1C.toInt(); c.drawCircle(potX, potY, potR, stroke)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // The grab zone reaches 30% past the drawn rim.
        val inPot = hypot(e.x - potX, e.y - potY) <= potR * 1.3f
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> if (inPot) {
                stirring = true; turned = 0.0; lastAngle = atan2((e.y - potY).toDouble(), (e.x - potX).toDouble())
                return true
            }
            MotionEvent.ACTION_MOVE -> if (stirring) {
                val a = atan2((e.y - potY).toDouble(), (e.x - potX).toDouble())
                var d = a - lastAngle
                // atan2 jumps by 2π when the finger crosses the left side of the pot; this unwrap
                // keeps each step short, so a move from 3.0 to -3.0 gives -6.0, corrected to about
                // 0.28.
                if (d > PI) d -= 2 * PI else if (d < -PI) d += 2 * PI
                turned += d; lastAngle = a
                return true
            }
            // Direction does not matter: 13 radians in total either way is 2 stirs.
            MotionEvent.ACTION_UP -> if (stirring) {
                stirring = false
                // Every full turn is a stir; a tap on the pot counts as one.
                val stirs = (abs(turned) / (2 * PI)).toInt().coerceAtLeast(1)
                onSfx?.invoke("stir"); onStir?.invoke(stirs)
                performClick()
                return true
            }
        }
        return super.onTouchEvent(e)
    }

    private fun blend(a: Int, b: Int, t: Float): Int {
        // Interpolates one 8-bit channel linearly; for red at t = 0.5, 0x5B and 0x7B give 107.
        // Alpha is always opaque.
        fun ch(sh: Int) = (((a shr sh) and 0xFF) * (1 - t) + ((b shr sh) and 0xFF) * t).toInt() shl sh
        return (0xFF shl 24) or ch(16) or ch(8) or ch(0)
    }
}
