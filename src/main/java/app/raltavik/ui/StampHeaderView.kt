package app.raltavik.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.widget.LinearLayout
import app.raltavik.domain.PlaydateGlyph

/**
 * Шапка-открытка с полосой-штемпелем снизу: 31 столбец, крайние — «якорные»,
 * остальные — ячейки кода из `PlaydateGlyph.encode`. Без кода ячейки
 * рисуются чередующимся узором.
 */
class StampHeaderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    var code: String? = null
        set(value) {
            field = value
            // A code that encode rejects with an exception leaves colors null, so the band falls
            // back to the alternating pattern instead of the setter throwing.
            colors = value?.let { runCatching { PlaydateGlyph.encode(it, true) }.getOrNull() }
            invalidate()
        }

    // цвета ячеек кода (-1 — ячейка включена) или null, если кода нет или он не кодируется
    private var colors: IntArray? = null

    // showcase — яркие цвета полосы; иначе приглушённые
    var showcase: Boolean = false
        set(value) { field = value; invalidate() }

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1B1E38.toInt() }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF383E6E.toInt(); style = Paint.Style.STROKE; strokeWidth = dp(1.5f)
    }
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF0D0F1C.toInt() }
    private val anchorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val bitOnPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFF7E6.toInt() }

    private val mutedOnPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x594A5394 }
    private val mutedAnchorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x66383E6E }

    init {
        setWillNotDraw(false) // иначе onDraw не вызывается
        // Left, top and right padding from attributes are kept but raised to a minimum. Bottom is
        // always forced to 22dp, 2dp more than the band height used in onDraw.
        val left = paddingLeft.coerceAtLeast(dp(10f).toInt())
        val top = paddingTop.coerceAtLeast(dp(2f).toInt())
        val r = paddingRight.coerceAtLeast(dp(4f).toInt())
        setPadding(left, top, r, dp(22f).toInt()) // низ = запас под полосу-зубчатку
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Before layout the size is zero; drawing then would give zero-width columns.
        if (w <= 0f || h <= 0f) return

        val tab = dp(20f)        // высота полосы-зубчатки внизу
        val bodyH = h - tab       // тело открытки над полосой
        val r = dp(12f)
        val so = dp(2f)           // смещение плоской тени

        // тень
        val sh = Path().apply {
            // The shadow is the body shape shifted by so, so it shows only as an so-wide strip on
            // the right and bottom. Bottom corners are square on purpose, because the band covers
            // them.
            moveTo(so, so + r)
            quadTo(so, so, so + r, so)
            lineTo(w - r, so)
            quadTo(w, so, w, so + r)
            lineTo(w, so + bodyH)
            lineTo(so, so + bodyH)
            close()
        }
        canvas.drawPath(sh, shadowPaint)

        // тело открытки, сдвинутое влево от тени
        val cx = w - so
        val body = Path().apply {
            moveTo(0f, r)
            quadTo(0f, 0f, r, 0f)
            lineTo(cx - r, 0f)
            quadTo(cx, 0f, cx, r)
            lineTo(cx, bodyH)
            lineTo(0f, bodyH)
            close()
        }
        canvas.drawPath(body, bgPaint)
        canvas.drawPath(body, borderPaint)

        // полоса-штемпель: 31 столбец, первый и последний — якоря, между ними — ячейки кода
        val c = PlaydateGlyph.CELLS
        // For example, cx = 310px gives cw = 10px per column.
        val cw = cx / c
        val cellColors = colors

        // The band starts 2dp above the body bottom so it overlaps the body's border line.
        val bandTop = bodyH - dp(2f)     // верх полосы штемпеля
        val bandBot = h - so             // низ полосы
        val holeTop = bandBot - dp(3f)   // низ ячеек кода, ниже — зубцы

        // подложка полосы
        canvas.drawRect(0f, bandTop, cx, bandBot, bgPaint)
        // столбцы полосы
        for (i in 0 until c) {
            val px = i * cw
            val mid = px + cw / 2f
            when {
                i == 0 || i == c - 1 -> {
                    // An anchor is 1.9 columns wide and centred on its column, so it spills into
                    // the next cell and is clamped to [0, cx]. With cw = 10, the first anchor
                    // spans -4.5..14.5, clamped to 0..14.5.
                    val awBase = cw * 1.9f
                    anchorPaint.color = if (i == 0) PlaydateGlyph.COLOR_TOP_START else PlaydateGlyph.COLOR_TOP_END
                    canvas.drawRect(
                        (mid - awBase / 2f).coerceAtLeast(0f), bandTop,
                        (mid + awBase / 2f).coerceAtMost(cx), bandBot,
                        if (showcase) anchorPaint else mutedAnchorPaint,
                    )
                }
                else -> {
                    val on = when {
                        // Only indices 1..29 of colors are read here. The anchor columns never
                        // read it.
                        cellColors != null -> cellColors[i] == PlaydateGlyph.COLOR_BIT_ON
                        else -> i % 2 == 1
                    }
                    if (on) {
                        canvas.drawRect(i * cw, bandTop, (i + 1) * cw, holeTop,
                            if (showcase) bitOnPaint else mutedOnPaint)
                    }
                    // разделитель между ячейками
                    canvas.drawLine(i * cw, bandTop, i * cw, holeTop, borderPaint)
                }
            }
        }
        // зубцы снизу
        for (i in 1 until c - 1 step 2) {
            // This runs after the columns, so it also paints over the anchors' overhang into
            // columns 1 and 29 below holeTop.
            canvas.drawRect(i * cw, holeTop, (i + 1) * cw, bandBot, bgPaint)
        }
        // нижний контурный край полосы-зубчатки
        canvas.drawLine(0f, bandBot, cx, bandBot, borderPaint)
    }

    private fun dp(v: Float) = v * resources.displayMetrics.density
}
