package app.raltavik.ui

import android.content.ClipData
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import app.raltavik.R
import app.raltavik.domain.InteractionType

/**
 * The action dock.
 *
 * Top: a suggestion card (emoji, title, subtitle) plus a "GO" that runs the same path as a chip
 * tap. Bottom: the chip grid — four chips per row, or two per row in landscape.
 */
class ActionDockView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * Emitted when a dragged object is released without being accepted by a drop target.
     */
    var onRubberBand: (InteractionType) -> Unit = {}

    var onAction: (InteractionType) -> Unit = {}
    var onMore: () -> Unit = {}

    /** Card body tap with no live suggestion. */
    var onHint: () -> Unit = {}

    /**
     * Tapping an object on cooldown (dock chip or card GO), with the time left in ms.
     */
    var onCooldownTap: (InteractionType, Long) -> Unit = { _, _ -> }

    /** Suggested interactions — their chips (or the More chip) pulse. */
    var suggest: Set<InteractionType> = emptySet()
        set(value) {
            // Skipping equal sets avoids restarting every pulse from scratch.
            if (field == value) return
            field = value
            refreshPulse()
        }

    /** Gated interactions — typed chips dim instead of acting normally. */
    var incompatible = false
        set(value) {
            if (field == value) return
            field = value
            refreshDim()
            // Lifting the gate restarts the pulses it stopped.
            if (!value) refreshPulse()
        }

    /** Right-rail dock (landscape folds the bar into a 2-column grid here). */
    private var landscape = false

    fun setLandscape(value: Boolean) {
        // Returns early only once the grid is built, so the first call always builds even when the
        // value matches the default.
        if (landscape == value && grid.childCount > 0) return
        landscape = value
        buildChips()
    }

    // ── the suggestion card ─────────────────────────────────────────────────────────────────
    private val card = LinearLayout(context)
    private val cardEmoji = TextView(context)
    private val cardTitle = TextView(context)
    private val cardSub = TextView(context)
    private val cardGo = TextView(context)
    private var cardAction: InteractionType? = null

    /** Applies a suggestion to the card. */
    fun setSuggestion(
        emoji: String,
        title: String,
        subtitle: String,
        action: InteractionType?,
        urgent: Boolean,
    ) {
        cardEmoji.text = emoji
        cardTitle.text = title
        cardSub.text = subtitle
        cardSub.isVisible = subtitle.isNotEmpty()
        // Computed before cardAction is overwritten; only a changed action triggers the beat.
        val changed = cardAction != action
        cardAction = action
        cardGo.isVisible = action != null
        card.contentDescription = "$title. $subtitle"
        // A short scale beat when an urgent suggestion changes the card's action.
        card.animate().cancel()
        // Resets scale after cancelling so an interrupted beat never leaves the card enlarged.
        card.scaleX = 1f
        card.scaleY = 1f
        if (urgent && changed) {
            card.animate().scaleX(1.03f).scaleY(1.03f).setDuration(160L)
                .withEndAction { card.animate().scaleX(1f).scaleY(1f).setDuration(200L).start() }
                .start()
        }
    }

    // ── the chip grid ───────────────────────────────────────────────────────────────────────
    private val grid = LinearLayout(context)
    /**
     * Insertion order follows chipDefs, which is the order chips are built in.
     */
    private val chips = LinkedHashMap<String, View>()

    private data class Chip(
        val key: String,
        val emoji: String,
        val labelRes: Int,
        val type: InteractionType?, // null = More
    )

    private val chipDefs = listOf(
        Chip(KEY_FEED, "🍎", R.string.dock_feed, InteractionType.FEED),
        Chip(KEY_PLAY, "🧶", R.string.dock_play, InteractionType.PLAY),
        Chip(KEY_TALK, "💬", R.string.dock_talk, InteractionType.TALK),
        Chip(KEY_MORE, "✨", R.string.dock_more, null),
    )

    // ── cooldown + drag emptiness ───────────────────────────────────────────────────────────

    /** When each object's cooldown ends. */
    private val cooldownUntil = HashMap<InteractionType, Long>()

    init {
        orientation = VERTICAL

        buildCard()
        val cardLp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        cardLp.bottomMargin = dp(8)
        // Added before the grid, so the card sits above it.
        addView(card, cardLp)

        grid.orientation = VERTICAL
        addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        buildChips()

        // Rubber band: an object released where no drop target accepts it bounces back.
        setOnDragListener { _, event ->
            if (event.action == DragEvent.ACTION_DRAG_ENDED) {
                // localState is the InteractionType passed to startDragAndDrop; a drag carrying
                // anything else gives null and is ignored.
                val type = event.localState as? InteractionType
                val src = chipFor(type)
                if (type != null && src != null) {
                    src.alpha = 1f
                    // A false result means no drop target accepted the object.
                    if (!event.result) {
                        src.scaleX = 0.8f
                        src.scaleY = 0.8f
                        src.animate().scaleX(1f).scaleY(1f).setDuration(220L).start()
                        onRubberBand(type)
                    }
                    // The full alpha set above may undo a cooldown or gated dim, so the dim state
                    // is reapplied.
                    refreshDim()
                }
            }
            // Returning true, including for ACTION_DRAG_STARTED, keeps this listener receiving the
            // drag events that end with ACTION_DRAG_ENDED.
            true
        }
    }

    // ── card construction ───────────────────────────────────────────────────────────────────
    private fun buildCard() {
        card.orientation = HORIZONTAL
        card.gravity = Gravity.CENTER_VERTICAL
        card.background = ContextCompat.getDrawable(context, R.drawable.dock_card_bg)
        card.setPadding(dp(8), dp(7), dp(8), dp(7))
        card.isClickable = true
        card.isFocusable = true
        card.setOnClickListener {
            val a = cardAction
            when {
                // No suggested action: the scene decides what a hint is.
                a == null -> onHint()
                // On cooldown: report the time left instead of acting.
                msLeft(a) > 0 -> onCooldownTap(a, msLeft(a))
                else -> onAction(a)
            }
        }

        cardEmoji.gravity = Gravity.CENTER
        cardEmoji.textSize = 22f
        cardEmoji.background = ContextCompat.getDrawable(context, R.drawable.dock_emoji_bg)
        card.addView(cardEmoji, LayoutParams(dp(42), dp(42)))

        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        cardTitle.setTextColor(ContextCompat.getColor(context, R.color.retro_text_parchment))
        cardTitle.textSize = 15f
        cardTitle.setTypeface(cardTitle.typeface, Typeface.BOLD)
        cardTitle.maxLines = 1
        cardTitle.ellipsize = TextUtils.TruncateAt.END
        cardSub.setTextColor(ContextCompat.getColor(context, R.color.retro_text_sub))
        cardSub.textSize = 12.5f
        cardSub.maxLines = 2
        texts.addView(cardTitle)
        texts.addView(cardSub)
        val textsLp = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        textsLp.marginStart = dp(10)
        textsLp.marginEnd = dp(8)
        card.addView(texts, textsLp)

        cardGo.text = "▶"
        cardGo.gravity = Gravity.CENTER
        cardGo.setTextColor(ContextCompat.getColor(context, R.color.retro_text_dark))
        cardGo.textSize = 14f
        cardGo.background = ContextCompat.getDrawable(context, R.drawable.dock_go_bg)
        // The card itself carries the description and the click, so GO is not announced
        // separately.
        cardGo.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        card.addView(cardGo, LayoutParams(dp(40), dp(34)))
    }

    // ── grid construction ───────────────────────────────────────────────────────────────────
    private fun buildChips() {
        grid.removeAllViews()
        chips.clear()
        val perRow = if (landscape) 2 else 4
        // Four defs give one row of four in portrait, or two rows of two in landscape.
        chipDefs.chunked(perRow).forEachIndexed { ri, rowDefs ->
            val row = LinearLayout(context)
            row.orientation = HORIZONTAL
            rowDefs.forEachIndexed { ci, def ->
                val v = makeChip(def)
                chips[def.key] = v
                // Zero width with weight 1 splits the row evenly between chips.
                val lp = LayoutParams(0, dp(58), 1f) // equal cells; row stretches to panel width
                if (ci > 0) lp.marginStart = dp(8)
                row.addView(v, lp)
            }
            val rowLp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            if (ri > 0) rowLp.topMargin = dp(8)
            grid.addView(row, rowLp)
        }
        refreshDim()
        refreshPulse()
    }

    private fun makeChip(def: Chip): View {
        val chipLabel = context.getString(def.labelRes)
        val v = LinearLayout(context)
        v.orientation = VERTICAL
        v.gravity = Gravity.CENTER
        v.background = ContextCompat.getDrawable(context, R.drawable.dock_chip_bg)
        v.isClickable = true
        v.isFocusable = true
        v.contentDescription = chipLabel

        val e = TextView(context)
        e.text = def.emoji
        e.textSize = 21f
        e.gravity = Gravity.CENTER
        e.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        v.addView(e)

        val l = TextView(context)
        l.text = chipLabel
        l.textSize = 11.5f
        l.setTextColor(ContextCompat.getColor(context, R.color.retro_text_sub))
        l.gravity = Gravity.CENTER
        l.maxLines = 1
        l.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        v.addView(l)

        val type = def.type
        v.setOnClickListener {
            if (type == null) {
                onMore()
            } else if (msLeft(type) > 0) {
                onCooldownTap(type, msLeft(type)) // on cooldown: report the time left
            } else {
                onAction(type)
            }
        }
        // More and TALK chips cannot be dragged.
        if (type != null && type != InteractionType.TALK) {
            v.setOnLongClickListener { chip ->
                if (msLeft(type) > 0) false // on cooldown: no drag
                else {
                    val started = chip.startDragAndDrop(
                        ClipData.newPlainText("raltavik-object", type.wire),
                        View.DragShadowBuilder(chip),
                        type, // localState = the InteractionType
                        0,
                    )
                    // Grabbed: the source fades until it lands or bounces (ACTION_DRAG_ENDED).
                    if (started) chip.alpha = 0.3f
                    started
                }
            }
        }
        return v
    }

    /**
     * The type != null guard keeps a null type from matching the More chip, whose type is null.
     * Returns null for types with no chip.
     */
    private fun chipFor(type: InteractionType?): View? =
        chipDefs.firstOrNull { it.type == type && type != null }?.let { chips[it.key] }

    /**
     * At a density of 2.75, dp(8) is 22 px, truncated.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** Time left on a type's cooldown in ms, 0 when available. */
    fun msLeft(type: InteractionType): Long =
        ((cooldownUntil[type] ?: 0L) - System.currentTimeMillis()).coerceAtLeast(0L)

    // ── cooldown update is per-type ─────────────────────────────────────────────────────────
    fun markUsed(type: InteractionType) {
        if (!type.consumable) return // non-consumables get no cooldown
        // A cooldownMs of zero or less falls back to 30 s, so a consumable always gets some
        // cooldown.
        val cd = type.cooldownMs.takeIf { it > 0 } ?: 30_000L
        // Stores an absolute wall-clock end time, e.g. now + 30 000 ms.
        cooldownUntil[type] = System.currentTimeMillis() + cd
        refreshDim()
        // When the cooldown ends, the chip comes back with a pulse.
        cooldownEnds.postDelayed({
            // markUsed may have run again for this type and pushed the end time later; that
            // earlier callback then finds the cooldown still running and leaves it for the later
            // one.
            if (System.currentTimeMillis() >= (cooldownUntil[type] ?: 0L)) {
                cooldownUntil.remove(type)
                refreshDim()
                pulseAvailable(type)
            }
        }, cd)
    }

    /** A one-shot beat on an item's chip (or the More chip when it has none). */
    fun pulseAvailable(type: InteractionType) {
        // With no chips built, nothing pulses.
        val v = chipFor(type) ?: chips[KEY_MORE] ?: return
        v.animate().scaleX(1.15f).scaleY(1.15f).setDuration(120L).withEndAction {
            v.animate().scaleX(1f).scaleY(1f).setDuration(120L).start()
        }.start()
    }

    /** Runs the cooldown ends; release() drops the pending ones. */
    private val cooldownEnds = Handler(Looper.getMainLooper())

    fun release() {
        cooldownUntil.clear()
        cooldownEnds.removeCallbacksAndMessages(null)
    }

    private fun refreshDim() {
        for (def in chipDefs) {
            val v = chips[def.key] ?: continue
            val t = def.type
            // The More chip never dims.
            v.alpha = when {
                t == null -> 1f
                // Gated dims more than cooled.
                incompatible -> 0.35f
                msLeft(t) > 0 -> 0.4f
                else -> 1f
            }
        }
    }

    private fun refreshPulse() {
        // Suggested types pulse on their own chip, or on the More chip when they have none.
        val targets = suggest.mapNotNull { chipFor(it) ?: chips[KEY_MORE] }.toSet()
        for (v in chips.values) {
            // Stops any running beat and resets scale, so pulses never stack across refreshes.
            v.animate().cancel()
            v.scaleX = 1f
            v.scaleY = 1f
            // Gating stops running loops at their next check in pulse; lifting it restarts them
            // here.
            if (v in targets && !incompatible) pulse(v)
        }
    }

    /** Loops while the chip is still a suggestion target and the dock isn't gated. */
    private fun pulse(v: View) {
        v.animate().scaleX(1.07f).scaleY(1.07f).setDuration(720L).withEndAction {
            v.animate().scaleX(1f).scaleY(1f).setDuration(720L).withEndAction {
                // Compared by identity: once buildChips replaces the views, or the suggestion no
                // longer maps here, the loop stops after its current beat.
                val still = suggest.any { (chipFor(it) ?: chips[KEY_MORE]) === v }
                if (still && !incompatible) pulse(v)
            }.start()
        }.start()
    }

    private companion object {
        const val KEY_FEED = "feed"
        const val KEY_MORE = "more"
        const val KEY_PLAY = "play"
        const val KEY_TALK = "talk"
    }
}
