/*
 * Enumerates four transition kinds, one of them NONE, and carries no data.
 */
package app.raltavik.domain

enum class PomodoroTransition {
    NONE,
    FOCUS_TO_BREAK,
    BREAK_TO_FOCUS,
    SESSION_COMPLETED,
}
