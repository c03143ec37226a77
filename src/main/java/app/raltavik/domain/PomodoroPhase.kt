/*
 * Session phases, where FOCUS and BREAK alternate until COMPLETED ends the session.
 */
package app.raltavik.domain

enum class PomodoroPhase {
    FOCUS,
    BREAK,
    COMPLETED,
}
