/*
 * Turns a creature's state into one need and, where one fits, a suggested interaction, testing
 * conditions in a fixed priority order.
 */
package app.raltavik.domain

data class NeedSuggestion(val need: Need, val action: InteractionType?) {
    enum class Need {
        SLEEPING, DIRTY, EXHAUSTED, HUNGRY,
        NERVOUS, LONELY, BORED,
        PLAYFUL, CHATTY, SUNNY, SINGY
    }

    companion object {
        const val LOW = 30f
        const val DIRTY = 35f
        const val PECKISH = 50f

        /**
         * The first matching branch wins, so thresholds are checked from most to least urgent;
         * e.g. not sleeping, hygiene 60, energy 40 and other stats above 30 gives HUNGRY with
         * FEED.
         */
        fun of(s: CreatureState, rotation: Int = 0): NeedSuggestion = when {
            // Sleeping and dirty states return a null action, so no interaction is offered for
            // them.
            s.sleeping -> NeedSuggestion(Need.SLEEPING, null)
            s.hygiene < DIRTY -> NeedSuggestion(Need.DIRTY, null)
            // The same low energy suggests rest at night but food by day.
            s.energy < LOW -> if (s.isNight) {
                NeedSuggestion(Need.EXHAUSTED, InteractionType.REST)
            } else {
                NeedSuggestion(Need.HUNGRY, InteractionType.FEED)
            }
            s.calm < LOW -> NeedSuggestion(Need.NERVOUS, InteractionType.SOOTHE)
            s.bond < LOW -> NeedSuggestion(Need.LONELY, InteractionType.PRAISE)
            s.curiosity < LOW -> NeedSuggestion(Need.BORED, InteractionType.EXPLORE)
            s.energy < PECKISH -> NeedSuggestion(Need.HUNGRY, InteractionType.FEED)
            else -> {
                val pool = buildList {
                    add(NeedSuggestion(Need.PLAYFUL, InteractionType.PLAY))
                    add(NeedSuggestion(Need.CHATTY, InteractionType.TALK))
                    // At night the pool holds three entries instead of four, so one rotation can
                    // pick differently; e.g. rotation 2 gives SUNNY by day but SINGY at night.
                    if (!s.isNight) add(NeedSuggestion(Need.SUNNY, InteractionType.SUNLIGHT))
                    add(NeedSuggestion(Need.SINGY, InteractionType.SING))
                }
                // Pick from the pool by rotation, wrapping around (also for negative values).
                pool[Math.floorMod(rotation, pool.size)]
            }
        }
    }
}
