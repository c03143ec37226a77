package app.raltavik.domain

import kotlin.random.Random

/** A short rhythm the player copies by tapping out its timing; the
    tapped gaps are compared with the pattern's gaps. */
object CopyRhythm {
    /** A fresh pattern: 3-4 beats by default, gaps in [250, 650) ms. */
    fun pattern(beats: Int = 3 + Random.nextInt(2), rng: Random = Random.Default): LongArray =
        LongArray(beats - 1) { 250L + rng.nextInt(400) }   // gaps (N beats → N-1 gaps)

    enum class Match { HIT, CLOSE, MISS }

    /** Compare the tapped gaps to the pattern's. An empty pattern is a HIT.
        HIT only if every gap is within `tolFrac` of its target (default
        50%); CLOSE when at least half are; MISS otherwise. A gap count off
        by one is CLOSE, any other count mismatch is a MISS. */
    fun compare(pattern: LongArray, taps: LongArray, tolFrac: Double = 0.5): Match {
        if (pattern.isEmpty()) return Match.HIT
        if (taps.size != pattern.size) {
            // The count check has to come first, because the per-gap loop indexes `taps` by the
            // pattern's indices. Example: 2 taps against 3 gaps is CLOSE, and 1 tap against 3 gaps
            // is a MISS.
            return if (kotlin.math.abs(taps.size - pattern.size) == 1) Match.CLOSE else Match.MISS
        }
        val hitCount = pattern.indices.count { i ->
            kotlin.math.abs(taps[i] - pattern[i]).toDouble() <= pattern[i] * tolFrac
        }
        return when {
            hitCount == pattern.size -> Match.HIT
            // This rounds up: 3 gaps need 2 hits and 2 gaps need 1.
            hitCount >= (pattern.size + 1) / 2 -> Match.CLOSE
            else -> Match.MISS
        }
    }
}
