package app.raltavik.ui.scene

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import app.raltavik.domain.CreatureState
import app.raltavik.domain.InteractionType
import kotlin.math.hypot

/**
 * A Canvas view that draws stateful scene objects, touch ripples and the
 * swipe trail, and turns swipes into slashes for the active round.
 */
class SceneObjectsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : View(context, attrs, defStyle), Choreographer.FrameCallback {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val director = SceneDirector()
    private val trail = SwipeTrail()
    private var lastFrameNanos = 0L
    private var running = false
    private var slashing = false
    // Last swipe sample, used as the start point of the next swipe segment.
    private var lastX = 0f
    private var lastY = 0f
    // First sample of the current contact, plus how far the gesture has travelled.
    private var downX = 0f; private var downY = 0f
    private var travel = 0f

    /** Progress callback of a cleaning round. */
    var onCleanRound: ((cleanliness: Float, removed: Int, total: Int) -> Unit)?
        get() = director.onCleanRound
        set(v) { director.onCleanRound = v }
    var onFeedRound: ((satiety: Float, caught: Int, total: Int) -> Unit)?
        get() = director.onFeedRound
        set(v) { director.onFeedRound = v }
    /** A swipe line that hit something (cloth = cleaning stroke, false for fruit). */
    var onSlashHit: ((cloth: Boolean) -> Unit)? = null

    /** Combo count reported by the director. */
    var onCombo: ((Int) -> Unit)?
        get() = director.onCombo; set(v) { director.onCombo = v }


    /** Start a feed round where each food is a slash target. */
    fun startFeedRound(count: Int = 8, showHint: Boolean = false, floor: Float = 1f) {
        // Every director change goes through ensureRunning so that an idle frame loop wakes up.
        director.startFeedRound(count, showHint, floor); ensureRunning()
    }
    fun feedRoundActive() = director.feedRoundActive()
    fun onState(s: CreatureState) { director.onState(s); ensureRunning() }

    fun onInteraction(type: InteractionType) { director.onEvent(type); ensureRunning() }

    /** Show a ripple at a normalized point. */
    fun touchRipple(nx: Float, ny: Float) {
        director.objects += TouchRipple(nx, ny); ensureRunning()
    }

    /** Mint a few rising hearts at a normalized point. */
    fun heartsAt(nx: Float, ny: Float, n: Int) {
        director.objects += TouchHearts(nx, ny, n); ensureRunning()
    }

    /** Is a fly buzzing right now? */
    fun hasFly() = director.hasFly()
    // Is anyone at the window?
    fun hasVisitor() = director.hasVisitor()

    /** Toggle the study scene. [withBook]: a book is being read right now. */
    fun onStudyActive(on: Boolean, withBook: Boolean = false) {
        director.setStudyActive(on, withBook); ensureRunning()
    }

    private fun ensureRunning() {
        // The running flag stops a second callback from being posted, which would run doFrame
        // twice per vsync. While detached, nothing is posted; onAttachedToWindow restarts the loop
        // if objects remain.
        if (running || !isAttachedToWindow) return
        // Resetting here makes the first frame after an idle period get dt = 0 instead of the
        // whole gap.
        running = true; lastFrameNanos = 0L
        Choreographer.getInstance().postFrameCallback(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!director.isEmpty()) ensureRunning()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clearing running lets ensureRunning post again after a reattach.
        running = false; Choreographer.getInstance().removeFrameCallback(this)
    }

    override fun doFrame(frameTimeNanos: Long) {
        // dt is capped at 50 ms, so a 200 ms stall advances objects by only 0.05 s instead of
        // jumping.
        val dt = if (lastFrameNanos == 0L) 0f
        else ((frameTimeNanos - lastFrameNanos) / 1_000_000_000f).coerceAtMost(0.05f)
        lastFrameNanos = frameTimeNanos
        director.update(dt)
        trail.update(dt)
        // This invalidates before deciding whether to stop, so the state after the last object
        // finishes is still drawn once.
        invalidate()
        // Keep frames going while anything is in flight OR a trail is fading out.
        if (director.isEmpty() && trail.isEmpty) running = false
        else Choreographer.getInstance().postFrameCallback(this)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Before layout the size is zero and normalized coordinates would collapse, so nothing is
        // drawn.
        if (w <= 0f || h <= 0f) return
        // Copy so the object list may change while drawing.
        director.objects.toList().forEach { it.draw(canvas, w, h, paint.apply { reset(); isAntiAlias = true }) }
        // The swipe trail sits above the objects, so a slice reads as drawn
        // across everything rather than hiding under it.
        trail.draw(canvas, w, h, paint.apply { reset(); isAntiAlias = true })
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val w = width.toFloat(); val h = height.toFloat()
        // Returning false before layout leaves the touch unconsumed.
        if (w <= 0f || h <= 0f) return false
        val nx = event.x / w; val ny = event.y / h
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A swipe that begins over the creature belongs to the pet's
                // gesture layer; the place layer claims empty room (and any
                // active feed round).
                val fruit = director.feedRoundActive()
                // Ownership is decided once, on DOWN. A feed round takes every touch, while grime
                // takes only touches outside the 0.17 circle around the pet centre.
                slashing = fruit ||
                    (director.hasGrime() && !overCreature(nx, ny))
                if (slashing) {
                    // cloth is true for cleaning and false for fruit, and onSlashHit reports the
                    // same flag.
                    trail.cloth = !fruit
                    trail.clear()
                    trail.add(nx, ny)
                    // Resetting these keeps segments from joining up with the previous gesture's
                    // last point.
                    lastX = nx; lastY = ny; downX = nx; downY = ny; travel = 0f
                    ensureRunning()   // wake the render loop for the trail too
                }
            }
            MotionEvent.ACTION_MOVE -> if (slashing) {
                // Feed the trail densely so a fast swipe renders as a smooth
                // line rather than a few straight-edged steps.
                for (i in 0 until event.historySize)
                    // Historical samples come oldest first and before the current point, so
                    // segments stay in path order.
                    feedSegment(event.getHistoricalX(i) / w, event.getHistoricalY(i) / h)
                feedSegment(nx, ny)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val wasSlashing = slashing
                // CANCEL also closes the segment and ends the gesture, so a round never stays
                // mid-slash.
                if (slashing) { feedSegment(nx, ny); director.endSlashGesture() }
                slashing = false
                // UP is consumed only if this view owned the gesture.
                return wasSlashing
            }
        }
        // Returning false on DOWN means the rest of the gesture is not delivered here, so it
        // reaches the views underneath.
        return slashing
    }

    /** Accumulate distance, feed the trail, and hand the segment to the round.
     *
     *  The segment runs from the previous sample to this one, so the gesture
     *  sweeps its whole path. While the gesture has no real travel yet it is
     *  treated as a stab. */
    private fun feedSegment(nx: Float, ny: Float) {
        trail.add(nx, ny)
        val before = travel
        // travel is total path length in normalized units, not distance from the down point, so a
        // zigzag still counts.
        travel += hypot(nx - lastX, ny - lastY)
        // The 0.02 threshold is a fraction of the view size, for example about 20 px on a 1000 px
        // wide view.
        val seg = when {
            // Still a stab.
            travel < COMMIT_TRAVEL -> Slash(lastX, lastY, nx, ny)
            // Just past a stab: reach back to where the finger pressed down, so
            // the segment continues the stab instead of stopping behind it.
            before < COMMIT_TRAVEL -> Slash(downX, downY, nx, ny, true)
            else -> Slash(lastX, lastY, nx, ny, true)
        }
        // This fires once per segment that hits, so one swipe can report several hits.
        if (director.slash(seg)) onSlashHit?.invoke(trail.cloth)
        // Updated after slashing, so the next segment starts where this one ended.
        lastX = nx; lastY = ny
    }

    /** Whether the normalized point lies over the creature. */
    private fun overCreature(nx: Float, ny: Float): Boolean =
        hypot(nx - 0.5f, ny - 0.52f) < 0.17f

    private companion object {
        // A gesture becomes a swipe (rather than a tap) after this much travel.
        const val COMMIT_TRAVEL = 0.02f
    }
}
