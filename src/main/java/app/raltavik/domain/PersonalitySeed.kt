package app.raltavik.domain

import kotlin.random.Random

/** The fixed five-axis personality space. Values are 0..1. */
object PersonalitySeed {
    val axes = listOf("curious", "calm", "social", "active", "bold")

    /**
     * Starting vector from the three paired onboarding choices. Each answer nudges two or
     * three axes each way, then a little symmetric [jitter] (see [DEFAULT_JITTER]) is applied
     * per axis, so creatures answering the same way don't get an identical start. Inject
     * a seeded [rng] for deterministic tests; defaults to Random.Default.
     */
    fun compute(
        q1Approach: Boolean,
        q2Company: Boolean,
        q3Restless: Boolean,
        jitter: Float = DEFAULT_JITTER,
        rng: Random = Random.Default,
    ): Map<String, Float> {
        // Every axis starts at 0.5. With all three answers true it reaches curious 0.8, bold 0.8,
        // social 0.8, calm 0.25 and active 0.9 before jitter.
        val v = axes.associateWith { 0.5f }.toMutableMap()
        // Each step is clamped, so once jitter pushes an axis to a bound, further steps in that
        // direction are lost.
        fun adjust(axis: String, d: Float) { v[axis] = (v.getValue(axis) + d).coerceIn(0f, 1f) }
        // q1: approach
        if (q1Approach) { adjust("curious", 0.30f); adjust("bold", 0.20f) }
        else { adjust("curious", -0.25f); adjust("bold", -0.20f); adjust("calm", 0.10f) }
        // q2: company
        if (q2Company) { adjust("social", 0.30f); adjust("calm", -0.15f); adjust("active", 0.10f) }
        else { adjust("social", -0.30f); adjust("calm", 0.20f); adjust("active", -0.05f) }
        // q3: restlessness
        if (q3Restless) { adjust("active", 0.30f); adjust("calm", -0.10f); adjust("bold", 0.10f) }
        else { adjust("active", -0.30f); adjust("calm", 0.20f); adjust("bold", -0.10f) }
        // The offset lies in [-jitter, jitter). A jitter of zero or less draws nothing from rng.
        if (jitter > 0f) for (a in axes) adjust(a, (rng.nextFloat() * 2f - 1f) * jitter)
        return v
    }

    /** Up to ±0.06 per axis: enough that two creatures with the same answers aren't identical. */
    const val DEFAULT_JITTER = 0.06f
}
