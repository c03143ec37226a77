package app.raltavik.ui.scene

import android.graphics.Canvas
import android.graphics.Paint

/**
 * Generic overlay object drawn by [SceneObjectsView].
 *
 * Objects update themselves, then draw themselves on the shared canvas.
 */
abstract class SceneObject {
    var done: Boolean = false
        protected set

    abstract fun update(dt: Float)
    abstract fun draw(canvas: Canvas, w: Float, h: Float, p: Paint)

    protected companion object {
        // Normalized coordinates of the pet's center.
        val PET_X = 0.5f
        val PET_Y = 0.52f

        /** Shared ease-in-out curve. */
        fun ease(t: Float): Float {
            val x = t.coerceIn(0f, 1f)
            // Quadratic ease-in-out that is symmetric about 0.5, so ease(0.25) = 0.125 and
            // ease(0.75) = 0.875. Input is clamped, so overshoot returns 0 or 1.
            return if (x < .5f) 2f * x * x else 1f - (-2f * x + 2f).let { it * it } / 2f
        }
    }
}
