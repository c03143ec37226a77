/*
 * Drives PomodoroManager with explicit timestamps in place of a clock, so each phase boundary can
 * be checked to the millisecond. tick() reports at most one transition per call, and pause, resume
 * and skip shift the phase's end time.
 */
package app.raltavik.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PomodoroManagerTest {
    /**
     * One minute in milliseconds.
     */
    private val min = 60_000L

    @Test
    fun cyclesRunFocusBreakFocusThenComplete() {
        val pm = PomodoroManager()
        pm.start(PomodoroPreset.SPRINT, FocusStyle.READING, "maths", "ca-1", startedAt = 0L)
        // SPRINT's first focus block is 15 minutes, so one millisecond before that nothing
        // happens.
        assertEquals(PomodoroTransition.NONE, pm.tick(15 * min - 1))
        assertEquals(PomodoroTransition.FOCUS_TO_BREAK, pm.tick(15 * min))
        assertEquals(PomodoroPhase.BREAK, pm.state.phase)
        // The break ends at 18 minutes, so SPRINT's break is 3 minutes.
        assertEquals(PomodoroTransition.BREAK_TO_FOCUS, pm.tick(18 * min))
        assertEquals(2, pm.state.currentCycle)
        // The last focus phase ends the session without a trailing break.
        assertEquals(PomodoroTransition.SESSION_COMPLETED, pm.tick(33 * min))
        assertFalse(pm.isActive)
        assertEquals(PomodoroPhase.COMPLETED, pm.state.phase)
        // Once the session is complete, later ticks report nothing.
        assertEquals(PomodoroTransition.NONE, pm.tick(60 * min))
    }

    @Test
    fun pauseFreezesTheRemainderAndResumeKeepsIt() {
        val pm = PomodoroManager()
        pm.start(PomodoroPreset.CLASSIC, FocusStyle.MEDITATING, null, "ca-2", startedAt = 0L)
        // pause returns false when the session is already paused.
        assertTrue(pm.pause(10 * min))
        assertFalse(pm.pause(11 * min))
        // Time passing while paused neither ends the phase nor shrinks what is left.
        assertEquals(PomodoroTransition.NONE, pm.tick(100 * min))
        // CLASSIC's focus block is 25 minutes: paused at 10, 15 are left, however late it is read.
        assertEquals(15 * min, pm.state.remainingMs(100 * min))
        assertTrue(pm.resume(100 * min))
        // Resumed at 100 minutes with 15 left, the phase now ends at 115.
        assertEquals(PomodoroTransition.NONE, pm.tick(115 * min - 1))
        assertEquals(PomodoroTransition.FOCUS_TO_BREAK, pm.tick(115 * min))
    }

    @Test
    fun skipWorksWhilePausedAndClearsThePause() {
        val pm = PomodoroManager()
        pm.start(PomodoroPreset.CLASSIC, FocusStyle.READING, null, "ca-3", startedAt = 0L)
        pm.pause(1 * min)
        assertEquals(PomodoroTransition.FOCUS_TO_BREAK, pm.skipPhase(2 * min))
        assertFalse(pm.state.isPaused)
        // Skipping into CLASSIC's break starts a full 5-minute break at the moment of the skip.
        assertEquals(5 * min, pm.state.remainingMs(2 * min))
    }

    @Test
    fun zeroCustomDurationsAreClampedSoAPhaseNeverEndsAtOnce() {
        val pm = PomodoroManager()
        pm.start(PomodoroPreset.CUSTOM, FocusStyle.READING, null, "ca-4",
            customFocusMinutes = 0, customCycles = 0, startedAt = 0L)
        // Zero cycles become one.
        assertEquals(1, pm.state.totalCycles)
        assertEquals(PomodoroTransition.NONE, pm.tick(999L))
        // A zero-minute focus block ends at 1,000 ms here rather than at the start time, and being
        // the only cycle, it completes the session.
        assertEquals(PomodoroTransition.SESSION_COMPLETED, pm.tick(1000L))
    }
}
