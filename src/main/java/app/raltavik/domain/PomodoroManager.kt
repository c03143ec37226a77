/*
 * Runs a focus and break timer session as a state machine over a PomodoroState snapshot that is
 * replaced on every change. start opens cycle 1 in FOCUS. When the phase's remaining time reaches
 * zero, tick moves FOCUS to BREAK and BREAK back to FOCUS, and it ends the session after the last
 * cycle's focus phase. skipPhase makes the same moves at once. pause records the remaining time,
 * and resume shifts phaseStartedAt back by the time already used. restore swaps in a saved
 * snapshot and stop resets to a default one.
 */
package app.raltavik.domain

class PomodoroManager {
    private var _state = PomodoroState()
    val state: PomodoroState get() = _state
    val isActive: Boolean get() = _state.isActive

    fun restore(savedState: PomodoroState) {
        _state = savedState
    }

    fun start(
        preset: PomodoroPreset,
        style: FocusStyle,
        topic: String?,
        clientActionId: String,
        customFocusMinutes: Int? = null,
        customBreakMinutes: Int? = null,
        customCycles: Int? = null,
        startedAt: Long = System.currentTimeMillis(),
    ): PomodoroState {
        // Custom minutes override the preset, and zero is allowed here: customFocusMinutes = 0
        // gives 0 ms, which the state then raises to 1000.
        val focusMs = (customFocusMinutes ?: preset.focusMinutes) * 60_000L
        val breakMs = (customBreakMinutes ?: preset.breakMinutes) * 60_000L
        val cycles = customCycles ?: preset.defaultCycles
        _state = PomodoroState(
            isActive = true,
            preset = preset,
            style = style,
            topic = topic,
            phase = PomodoroPhase.FOCUS,
            currentCycle = 1,
            totalCycles = cycles.coerceAtLeast(1),
            focusDurationMs = focusMs.coerceAtLeast(1000L),
            breakDurationMs = breakMs.coerceAtLeast(1000L),
            phaseStartedAt = startedAt,
            phaseDurationMs = focusMs.coerceAtLeast(1000L),
            isPaused = false,
            pausedRemainingMs = 0L,
            clientActionId = clientActionId,
        )
        return _state
    }

    /**
     * Makes at most one transition per call, and the new phase starts at now, so time overdue past
     * the phase end is not carried into the next phase.
     */
    fun tick(now: Long = System.currentTimeMillis()): PomodoroTransition {
        if (!_state.isActive || _state.isPaused) return PomodoroTransition.NONE
        val remaining = _state.remainingMs(now)
        if (remaining > 0L) return PomodoroTransition.NONE

        return when (_state.phase) {
            PomodoroPhase.FOCUS -> {
                // The final cycle has no trailing break: with CLASSIC's 4 cycles the session ends
                // when the fourth focus phase expires.
                if (_state.currentCycle >= _state.totalCycles) {
                    _state = _state.copy(isActive = false, phase = PomodoroPhase.COMPLETED)
                    PomodoroTransition.SESSION_COMPLETED
                } else {
                    _state = _state.copy(
                        phase = PomodoroPhase.BREAK,
                        phaseStartedAt = now,
                        phaseDurationMs = _state.breakDurationMs,
                    )
                    PomodoroTransition.FOCUS_TO_BREAK
                }
            }
            PomodoroPhase.BREAK -> {
                val nextCycle = _state.currentCycle + 1
                _state = _state.copy(
                    phase = PomodoroPhase.FOCUS,
                    currentCycle = nextCycle,
                    phaseStartedAt = now,
                    phaseDurationMs = _state.focusDurationMs,
                )
                PomodoroTransition.BREAK_TO_FOCUS
            }
            // A completed session never advances.
            PomodoroPhase.COMPLETED -> PomodoroTransition.NONE
        }
    }

    fun pause(now: Long = System.currentTimeMillis()): Boolean {
        if (!_state.isActive || _state.isPaused) return false
        val remaining = _state.remainingMs(now)
        // The frozen remaining time lets resume rebuild the phase start without counting the
        // paused interval.
        _state = _state.copy(isPaused = true, pausedRemainingMs = remaining)
        return true
    }

    fun resume(now: Long = System.currentTimeMillis()): Boolean {
        if (!_state.isActive || !_state.isPaused) return false
        val remaining = _state.pausedRemainingMs
        _state = _state.copy(
            isPaused = false,
            pausedRemainingMs = 0L,
            phaseStartedAt = now - (_state.phaseDurationMs - remaining),
        )
        return true
    }

    /**
     * Works while paused, unlike tick, and clears the pause so that the new phase starts running
     * at now.
     */
    fun skipPhase(now: Long = System.currentTimeMillis()): PomodoroTransition {
        if (!_state.isActive) return PomodoroTransition.NONE
        return when (_state.phase) {
            PomodoroPhase.FOCUS -> {
                if (_state.currentCycle >= _state.totalCycles) {
                    _state = _state.copy(isActive = false, phase = PomodoroPhase.COMPLETED)
                    PomodoroTransition.SESSION_COMPLETED
                } else {
                    _state = _state.copy(
                        phase = PomodoroPhase.BREAK,
                        phaseStartedAt = now,
                        phaseDurationMs = _state.breakDurationMs,
                        isPaused = false,
                        pausedRemainingMs = 0L,
                    )
                    PomodoroTransition.FOCUS_TO_BREAK
                }
            }
            PomodoroPhase.BREAK -> {
                val nextCycle = _state.currentCycle + 1
                _state = _state.copy(
                    phase = PomodoroPhase.FOCUS,
                    currentCycle = nextCycle,
                    phaseStartedAt = now,
                    phaseDurationMs = _state.focusDurationMs,
                    isPaused = false,
                    pausedRemainingMs = 0L,
                )
                PomodoroTransition.BREAK_TO_FOCUS
            }
            PomodoroPhase.COMPLETED -> PomodoroTransition.NONE
        }
    }

    fun stop() {
        // Discards the whole session, including the preset, the cycle count and the client action
        // id.
        _state = PomodoroState()
    }
}
