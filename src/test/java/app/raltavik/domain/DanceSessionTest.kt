/*
 * Checks that DanceSession adopts a steady user tempo and keeps counting beats from where the old
 * grid left off.
 */
package app.raltavik.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DanceSessionTest {

    @Test
    fun aSlowerSteadyRhythmRetunesTheGridWithoutRenumberingItsBeats() {
        // 120 BPM gives a 500 ms beat grid starting at 0 ms.
        val s = DanceSession(120f, startMs = 0L)
        // Five taps 600 ms apart (100 BPM); the last, at beat 8.8 of the 500 ms grid, re-anchors it on beat 9.
        for (t in listOf(2_000L, 2_600L, 3_200L, 3_800L, 4_400L)) s.onUserBeat(t)
        assertTrue(s.adapted)
        assertEquals(100f, s.bpm, 0.01f)
        // Anchored at beat 9 at 4,400 ms, one 600 ms beat later gives 10 at 5,000 ms; a fresh 600
        // ms grid counted from 0 would only be at about 8.
        assertEquals(10, s.beatsElapsed(5_000L))
    }
}
