/*
 * Turns each CreatureState snapshot into at most one cue, checked in priority order: nightlight
 * tremble, then morning greeting, then bedtime anticipation. Each cue keeps its own last-fired
 * time.
 */
package app.raltavik.domain

class RitualCoordinator(private val cooldownMs: Long = 90_000L) {

    enum class Cue { NONE, ANTICIPATE_BEDTIME, MORNING_GREETING, NIGHTLIGHT_TREMBLE }

    private var wokeThisSession = false
    private var lastMorningAt: Long? = null
    private var lastBedtimeAnticipateAt: Long? = null
    private var lastTrembleAt: Long? = null

    /**
     * True if the cue never fired or strictly more than cooldownMs has passed; with 90000, a cue
     * fired at 0 can fire again at 90001 but not at 90000.
     */
    private fun cooled(last: Long?, nowMs: Long) = last == null || nowMs - last > cooldownMs

    fun onState(s: CreatureState, nowMs: Long): Cue {
        if (s.needsNightlight && !s.sleeping && cooled(lastTrembleAt, nowMs)) {
            lastTrembleAt = nowMs
            return Cue.NIGHTLIGHT_TREMBLE
        }
        if (MORNING in s.pendingRituals && !s.sleeping && !wokeThisSession && cooled(lastMorningAt, nowMs)) {
            wokeThisSession = true; lastMorningAt = nowMs; return Cue.MORNING_GREETING
        }
        // A sleeping state re-arms the once-per-session morning greeting.
        if (s.sleeping) wokeThisSession = false
        if (BEDTIME in s.anticipatedRituals && BEDTIME in s.pendingRituals && !s.sleeping &&
            cooled(lastBedtimeAnticipateAt, nowMs)
        ) {
            lastBedtimeAnticipateAt = nowMs; return Cue.ANTICIPATE_BEDTIME
        }
        return Cue.NONE
    }

    companion object { const val MORNING = "morning"; const val BEDTIME = "bedtime"; const val SNACK = "snack" }

    fun bedtimeInteraction() = InteractionType.REST
}
