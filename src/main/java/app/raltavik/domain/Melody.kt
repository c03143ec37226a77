package app.raltavik.domain

import kotlin.math.pow
import kotlin.random.Random

/**
 * Short pentatonic melody generated from a [seed]: the same seed gives the
 * same melody. The last note always lands on degree 0 or 3 and is held longer.
 */
object Melody {
    // Pentatonic scale steps in semitones, one octave and a half.
    private val PENTA = intArrayOf(0, 2, 4, 7, 9, 12, 14)

    fun compose(
        seed: Int,
        notes: Int,
        active: Float = 0.5f,
        calm: Float = 0.5f,
        rng: Random = Random(seed),
    ): List<Note> {
        // A count of 0 or less still yields one note.
        val n = notes.coerceIn(1, 12)
        // Energy: active=0 -> long notes (430 ms); active=1 -> quick (260 ms).
        val base = (430 - active.coerceIn(0f, 1f) * 170).toLong()
        var deg = 2 + rng.nextInt(2) // opens low-center, never at the peak
        val out = ArrayList<Note>(n)
        // Output depends on the exact order of rng draws. Adding or reordering a draw changes the
        // melody produced for an existing seed.
        for (i in 0 until n) {
            // Uses the raw active value: above 0.6 a note can move up to three degrees.
            val step = if (active > 0.6f) 3 else 2
            deg = (deg + rng.nextInt(-step, step + 1)).coerceIn(0, PENTA.lastIndex)
            val last = i == n - 1
            if (last) deg = if (rng.nextBoolean()) 0 else 3
            val dur = when {
                // At active 0.5 the base is 345 ms, and with calm 0.5 the last note lasts 345 ×
                // 2.1 = 724 ms.
                last -> (base * (1.6f + calm.coerceIn(0f, 1f))).toLong() // calm = held closing
                // About one in four notes other than the last is halved.
                rng.nextInt(4) == 0 -> base / 2
                else -> base
            }
            out += Note(PENTA[deg], dur)
        }
        return out
    }

    /** Semitones to playback rate: +12 = octave up = rate 2.0. */
    fun rate(semi: Int): Float = 2.0.pow(semi.coerceIn(-12, 12) / 12.0).toFloat()
}
