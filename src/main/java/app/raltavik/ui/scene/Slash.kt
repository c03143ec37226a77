/*
 * A straight stroke segment with a committed flag, its length, and the shortest distance from a
 * point to it.
 */
package app.raltavik.ui.scene

import kotlin.math.hypot
import kotlin.ranges.coerceIn

// One ink stroke.
data class Slash(val x0: Float, val y0: Float, val x1: Float, val y1: Float,
                 val committed: Boolean = false) {
    val len: Float get() = hypot(x1 - x0, y1 - y0)

    // Distance from point to this stroke's segment.
    fun distTo(px: Float, py: Float): Float {
        val dx = x1 - x0; val dy = y1 - y0
        val l2 = dx * dx + dy * dy
        if (l2 <= 1e-8f) return hypot(px - x0, py - y0)
        // Clamping t to 0..1 snaps points beyond either end to that endpoint: segment (0,0)-(10,0)
        // and point (15,3) give t 1.5 → 1, distance hypot(5,3) ≈ 5.83.
        val t = (((px - x0) * dx + (py - y0) * dy) / l2).coerceIn(0f, 1f)
        val cx = x0 + t * dx; val cy = y0 + t * dy
        return hypot(px - cx, py - cy)
    }
}
