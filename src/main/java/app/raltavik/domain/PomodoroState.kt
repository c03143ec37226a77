/*
 * Holds one immutable snapshot of a pomodoro timer and derives display values from it. Remaining
 * time is worked out from phaseStartedAt and phaseDurationMs against a supplied clock, or taken
 * from pausedRemainingMs while paused; progress and the mm:ss text both build on remainingMs.
 * toJson and fromJson round-trip every field under snake_case keys, with fromJson falling back to
 * per-field defaults.
 */
package app.raltavik.domain

import org.json.JSONObject

/**
 * Snapshot of pomodoro state, serializable to and from JSON.
 */
data class PomodoroState(
    val isActive: Boolean = false,
    val preset: PomodoroPreset = PomodoroPreset.CLASSIC,
    val style: FocusStyle = FocusStyle.READING,
    val topic: String? = null,
    val phase: PomodoroPhase = PomodoroPhase.FOCUS,
    val currentCycle: Int = 1,
    val totalCycles: Int = 4,
    val focusDurationMs: Long = 25 * 60 * 1000L,
    val breakDurationMs: Long = 5 * 60 * 1000L,
    // Phase start timestamp (millis since epoch)
    val phaseStartedAt: Long = 0L,
    val phaseDurationMs: Long = 25 * 60 * 1000L,
    val isPaused: Boolean = false,
    val pausedRemainingMs: Long = 0L,
    val clientActionId: String = "",
) {
    /**
     * While running, remaining is the phase duration minus the time since phaseStartedAt, clamped
     * at zero. For example, a duration of 1,500,000 started at 1,000,000 and read at 1,600,000
     * leaves 900,000. An inactive state yields 0 whatever the other fields hold.
     */
    fun remainingMs(now: Long = System.currentTimeMillis()): Long {
        if (!isActive) return 0L
        // A paused state ignores the clock and reports only the stored remainder.
        if (isPaused) return pausedRemainingMs.coerceAtLeast(0L)
        val elapsed = now - phaseStartedAt
        return (phaseDurationMs - elapsed).coerceAtLeast(0L)
    }

    /**
     * Returns the elapsed fraction, from 0 to 1. A duration of zero or less returns 0 before it
     * can be used as a divisor. For example, 900,000 remaining of 1,500,000 gives 0.4.
     */
    fun progress(now: Long = System.currentTimeMillis()): Float {
        if (!isActive || phaseDurationMs <= 0) return 0f
        val remaining = remainingMs(now)
        return (1f - remaining.toFloat() / phaseDurationMs.toFloat()).coerceIn(0f, 1f)
    }

    fun formatMinutesSeconds(now: Long = System.currentTimeMillis()): String {
        // Rounds up to whole seconds, so the display shows 00:01 until the time has fully run out.
        // For example, 1,001 ms becomes 2 seconds.
        val totalSec = (remainingMs(now) + 999) / 1000
        val m = totalSec / 60
        val s = totalSec % 60
        // Minutes are not capped, so 90 minutes prints as "90:00".
        return "%02d:%02d".format(m, s)
    }

    /**
     * Writes one symbol per cycle. For example, 4 cycles on cycle 2 during FOCUS give "● ◉ ○ ○".
     * The current cycle shows filled during a break. A totalCycles below 1 gives an empty string.
     */
    fun cycleDots(): String {
        val sb = StringBuilder()
        for (i in 1..totalCycles) {
            val dot = when {
                i < currentCycle -> "● "
                i == currentCycle -> if (phase == PomodoroPhase.FOCUS) "◉ " else "● "
                else -> "○ "
            }
            sb.append(dot)
        }
        return sb.toString().trimEnd()
    }

    /**
     * Enums are stored by name. A null topic is written as JSON null, which fromJson detects with
     * isNull.
     */
    fun toJson(): String {
        val obj = JSONObject()
        obj.put("is_active", isActive)
        obj.put("preset", preset.name)
        obj.put("style", style.name)
        obj.put("topic", topic ?: JSONObject.NULL)
        obj.put("phase", phase.name)
        obj.put("current_cycle", currentCycle)
        obj.put("total_cycles", totalCycles)
        obj.put("focus_duration_ms", focusDurationMs)
        obj.put("break_duration_ms", breakDurationMs)
        obj.put("phase_started_at", phaseStartedAt)
        obj.put("phase_duration_ms", phaseDurationMs)
        obj.put("is_paused", isPaused)
        obj.put("paused_remaining_ms", pausedRemainingMs)
        obj.put("client_action_id", clientActionId)
        return obj.toString()
    }

    companion object {
        /**
         * Blank or unparseable input returns null. An unknown enum name falls back to its default
         * only for that field, because each lookup has its own runCatching. A blank topic reads
         * back as null.
         */
        fun fromJson(jsonStr: String?): PomodoroState? {
            if (jsonStr.isNullOrBlank()) return null
            return runCatching {
                val o = JSONObject(jsonStr)
                PomodoroState(
                    isActive = o.optBoolean("is_active", false),
                    preset = runCatching { PomodoroPreset.valueOf(o.getString("preset")) }
                        .getOrDefault(PomodoroPreset.CLASSIC),
                    style = runCatching { FocusStyle.valueOf(o.getString("style")) }
                        .getOrDefault(FocusStyle.READING),
                    topic = if (o.isNull("topic")) null else o.optString("topic").takeIf { it.isNotBlank() },
                    phase = runCatching { PomodoroPhase.valueOf(o.getString("phase")) }
                        .getOrDefault(PomodoroPhase.FOCUS),
                    currentCycle = o.optInt("current_cycle", 1),
                    totalCycles = o.optInt("total_cycles", 4),
                    focusDurationMs = o.optLong("focus_duration_ms", 25 * 60 * 1000L),
                    breakDurationMs = o.optLong("break_duration_ms", 5 * 60 * 1000L),
                    phaseStartedAt = o.optLong("phase_started_at", 0L),
                    phaseDurationMs = o.optLong("phase_duration_ms", 25 * 60 * 1000L),
                    isPaused = o.optBoolean("is_paused", false),
                    pausedRemainingMs = o.optLong("paused_remaining_ms", 0L),
                    clientActionId = o.optString("client_action_id", ""),
                )
            }.getOrNull()
        }
    }
}
