/*
 * Builds and shows a Material bottom-sheet dialog of tappable tiles grouped into titled sections,
 * each laid out as a grid with a caller-chosen column count. show() first closes any open sheet.
 * It then stacks a drag handle, a title and each section's rows in a vertical layout and measures
 * that layout against the screen width to size the sheet. Finally it opens the sheet already
 * expanded. Every tile closes the sheet before running its item's action. The only shared state is
 * the current dialog reference, which dismiss() and the dialog's dismiss listener clear.
 */
package app.raltavik.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import app.raltavik.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * A bottom drawer that hosts actions grouped into sections of icon tiles.
 */
class ActionDrawer(private val context: Context) {

    /**
     * dim drops the tile to 0.45 alpha and highlight swaps its background. A non-null note adds a
     * third, single-line caption and is also appended to the tile's content description.
     */
    data class Item(
        val emoji: String,
        val label: String,
        val note: String? = null,
        val dim: Boolean = false,
        val highlight: Boolean = false,
        val onClick: () -> Unit
    )

    data class Section(val title: String, val items: List<Item>)

    /**
     * Holds the sheet currently on screen, or null when none is open.
     */
    private var dialog: BottomSheetDialog? = null

    val isShowing: Boolean get() = dialog?.isShowing == true

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    /**
     * columns must be positive, because chunked throws IllegalArgumentException for a size of zero
     * or less.
     */
    fun show(title: String, sections: List<Section>, columns: Int) {
        // Closing any earlier sheet first keeps at most one sheet open from this drawer.
        dismiss()
        val d = BottomSheetDialog(context)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(20))
        }
        // drag handle
        content.addView(View(context).apply {
            background = ContextCompat.getDrawable(context, R.drawable.dock_go_bg)
            alpha = 0.5f
        }, LinearLayout.LayoutParams(dp(40), dp(4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(10)
        })
        content.addView(TextView(context).apply {
            text = title
            setTextColor(ContextCompat.getColor(context, R.color.retro_gold))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTypeface(typeface, Typeface.BOLD)
        })
        // A section with no items is skipped entirely, so it shows no header either.
        sections.forEach { sec ->
            if (sec.items.isEmpty()) return@forEach
            content.addView(TextView(context).apply {
                text = sec.title
                setTextColor(ContextCompat.getColor(context, R.color.retro_text_muted))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
                setTypeface(typeface, Typeface.BOLD)
                isAllCaps = true
                letterSpacing = 0.06f
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(14)
                bottomMargin = dp(6)
            })
            // tile grid, `columns` tiles per row; each row splits the sheet width evenly
            sec.items.chunked(columns).forEach { rowItems ->
                content.addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // Every row gets exactly columns slots, and each slot has weight 1. With 5
                    // items and 3 columns, the second row holds 2 tiles plus one empty View, so
                    // its tiles keep the same width as the full row above.
                    repeat(columns) { i ->
                        addView(
                            rowItems.getOrNull(i)?.let { tile(it, d) } ?: View(context),
                            LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply {
                                if (i > 0) marginStart = dp(8)
                            }
                        )
                    }
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
            }
        }
        // Wrap to content height, capped at 85% of the screen height.
        val scroll = NestedScrollView(context).apply {
            background = ContextCompat.getDrawable(context, R.drawable.drawer_sheet_bg)
            addView(content)
        }
        val dm = context.resources.displayMetrics
        // Measuring at the exact screen width with an unspecified height gives the content's
        // natural height before the sheet is attached.
        content.measure(
            View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // On a 2000 px tall screen the cap is 1700 px. Taller content keeps that height and
        // scrolls inside the NestedScrollView.
        val maxHeight = (dm.heightPixels * 0.85f).toInt()
        d.setContentView(scroll, ViewGroup.LayoutParams(
            MATCH_PARENT, content.measuredHeight.coerceAtMost(maxHeight)
        ))
        // Transparent bottom-sheet frame; skip COLLAPSED so the sheet opens fully expanded.
        d.findViewById<FrameLayout>(
            com.google.android.material.R.id.design_bottom_sheet
        )?.setBackgroundColor(Color.TRANSPARENT)
        // Skipping the collapsed state stops a downward drag from parking the sheet half-open, so
        // it goes straight from expanded to hidden.
        d.behavior.skipCollapsed = true
        d.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // The identity check matters when a newer show() has already replaced dialog. The old
        // sheet's dismiss callback can fire later and must not null out the new reference.
        d.setOnDismissListener { if (dialog === d) dialog = null }
        dialog = d
        d.show()
    }

    private fun tile(item: Item, d: BottomSheetDialog): View =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = ContextCompat.getDrawable(context,
                if (item.highlight) R.drawable.dock_card_bg else R.drawable.drawer_item_bg)
            setPadding(dp(4), dp(10), dp(4), dp(10))
            minimumHeight = dp(76)
            isClickable = true
            isFocusable = true
            alpha = if (item.dim) 0.45f else 1f
            // For example, label "Save" with note "soon" reads as "Save. soon"; without a note it
            // is just the label.
            contentDescription = listOfNotNull(item.label, item.note).joinToString(". ")
            addView(TextView(context).apply {
                text = item.emoji
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                gravity = Gravity.CENTER
            })
            addView(TextView(context).apply {
                text = item.label
                setTextColor(ContextCompat.getColor(context, R.color.retro_text_parchment))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
                gravity = Gravity.CENTER
                maxLines = 2
            })
            item.note?.let {
                addView(TextView(context).apply {
                    text = it
                    setTextColor(ContextCompat.getColor(context, R.color.retro_text_muted))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                    gravity = Gravity.CENTER
                    maxLines = 1
                })
            }
            // The sheet closes before the item's action runs.
            setOnClickListener {
                d.dismiss()
                item.onClick()
            }
        }

    /**
     * Converts dp to pixels by truncating, not rounding. At density 2.75, 8 dp becomes 22 px.
     */
    private fun dp(v: Int): Int = (v * context.resources.displayMetrics.density).toInt()
}
