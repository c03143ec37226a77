/*
 * Fixed timer presets that supply focus minutes, break minutes and a default cycle count.
 */
package app.raltavik.domain

enum class PomodoroPreset(
    val focusMinutes: Int,
    val breakMinutes: Int,
    val defaultCycles: Int,
) {
    CLASSIC(25, 5, 4),
    SPRINT(15, 3, 2),
    DEEP(50, 10, 2),
    CUSTOM(25, 5, 1);

    /**
     * For CLASSIC, 25 * 60,000 = 1,500,000 ms.
     */
    val focusDurationMs: Long get() = focusMinutes * 60_000L
    val breakDurationMs: Long get() = breakMinutes * 60_000L
}
