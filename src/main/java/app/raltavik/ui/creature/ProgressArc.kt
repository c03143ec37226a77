package app.raltavik.ui.creature

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.min
import kotlin.math.sin

/**
 * The progress of the active timed action as a ring: empty at the start, closed when done. Once
 * full (the server is finishing the action) the ring pulses.
 */
class ProgressArc @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val box = RectF()

    /** Done fraction of the action, 0..1. */
    var progress: Float = 0f
        set(v) { field = v.coerceIn(0f, 1f); invalidate() }

    override fun onDraw(canvas: Canvas) {
        val d = resources.displayMetrics.density
        val stroke = 5f * d
        val r = min(width, height) / 2f - stroke
        if (r <= 0f) return
        paint.strokeWidth = stroke
        box.set(width / 2f - r, height / 2f - r, width / 2f + r, height / 2f + r)
        paint.color = TRACK
        canvas.drawArc(box, 0f, 360f, false, paint)
        paint.color = FILL
        if (progress >= 1f) {
            // Finishing: a slow pulse until the action is gone.
            paint.alpha = (170 + 85 * sin(SystemClock.uptimeMillis() / 250.0)).toInt()
            canvas.drawArc(box, 0f, 360f, false, paint)
            postInvalidateDelayed(50)
        } else if (progress > 0f) {
            canvas.drawArc(box, -90f, 360f * progress, false, paint)
        }
    }

    private companion object {
        const val TRACK = 0x40FFFFFF
        const val FILL = 0xFFF4C95D.toInt()
    }
}
