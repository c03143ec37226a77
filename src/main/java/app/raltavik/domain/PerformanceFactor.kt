package app.raltavik.domain

// Scales an interaction by performance: ramps from a 35% floor to 100%;
// no performance value means full effect.
const val PERFORMANCE_FLOOR = 0.35f

/**
 * Examples: 0 gives 0.35, 0.5 gives 0.675 and 1 gives 1.0. Values outside 0..1 are clamped first.
 */
fun performanceFactor(performance: Float?): Float =
    if (performance != null) performance.coerceIn(0f, 1f) * 0.65f + PERFORMANCE_FLOOR
    else 1f
