/*
 * Shows the shared bridge state from state_data and offers a rune button for every symbol any
 * platform uses, plus a jump button. Progress comes from current_platform, and the rule of the
 * current platform decides which glyph this player must pick. The player's role selects the host
 * or visitor fields. Picks go out through the callbacks, and the server state shows both players'
 * picks under the bridge.
 */
package app.raltavik.ui.minigame.coop

import android.content.Context
import android.graphics.Canvas
import app.raltavik.domain.PlaydateCoopSession

/**
 * Star Bridge: a row of platforms to cross together. Each asks for a jump, one shared rune
 * ("match") or a rune per player ("dual"); the choices of both players show under the bridge.
 */
class StarBridgeCoopView(context: Context) : CoopGameView(context) {

    var onSelectRune: ((String) -> Unit)? = null
    var onJump: (() -> Unit)? = null
    var onSfx: ((String) -> Unit)? = null

    private fun platforms(s: PlaydateCoopSession) = s.stateData.optJSONArray("platforms")
        ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()

    override fun layoutButtons(w: Float, h: Float) {
        buttons.clear()
        val s = session ?: return
        // Gathers symbols from all platforms, so the buttons stay the same for the whole crossing;
        // empty fields and "jump" are dropped because jumping has its own button.
        val runes = platforms(s).flatMap { listOf(it.optString("symbol"), it.optString("host_symbol"), it.optString("visitor_symbol")) }
            .filter { it.isNotEmpty() && it != "jump" }.distinct()
        // The rune row ends 72 dp from the bottom, which is 12 dp above the 48 dp jump button.
        buttonRow(w, h - 72 * dp, runes, ::glyph) { r -> onSfx?.invoke("rune"); onSelectRune?.invoke(r) }
        buttonRow(w, h - 12 * dp, listOf("⤴")) { onSfx?.invoke("jump"); onJump?.invoke() }
    }

    override fun drawGame(c: Canvas, s: PlaydateCoopSession) {
        val plats = platforms(s)
        val cur = s.stateData.optInt("current_platform", 0)
        val y = height * 0.38f
        // Spaces n platforms evenly with a margin of one step: 5 platforms on a 600-pixel view are
        // centred at 100 to 500, each 80 wide.
        val step = width / (plats.size + 1f)
        plats.forEachIndexed { i, p ->
            val x = step * (i + 1)
            fill.color = when { i < cur -> 0xFF7BE495.toInt(); i == cur -> 0xFFFFC857.toInt(); else -> 0xFF383E6E.toInt() }
            c.drawRoundRect(x - step * 0.4f, y, x + step * 0.4f, y + 12 * dp, 6 * dp, 6 * dp, fill)
            if (i == cur) {
                // What this platform asks of me.
                val want = when (p.optString("rule")) {
                    "jump" -> "⤴"
                    "dual" -> glyph(p.optString(if (s.isHost) "host_symbol" else "visitor_symbol"))
                    else -> glyph(p.optString("symbol"))
                }
                label(c, want, x, y - 22 * dp, 0xFFFFC857.toInt(), 24f)
            }
        }
        val mine = s.stateData.optString(if (s.isHost) "host_selection" else "visitor_selection")
        val theirs = s.stateData.optString(if (s.isHost) "visitor_selection" else "host_selection")
        label(c, "${glyph(mine).ifEmpty { "·" }}   ${glyph(theirs).ifEmpty { "·" }}", width / 2f, y + 48 * dp, 0xFFFFFFFF.toInt(), 22f)
    }

    /**
     * Known names get a symbol; any other value is shown unchanged.
     */
    private fun glyph(symbol: String) = when (symbol) {
        "sun" -> "☀"; "moon" -> "☾"; "star" -> "★"; "jump" -> "⤴"; else -> symbol
    }
}
