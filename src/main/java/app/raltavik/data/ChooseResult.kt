/*
 * Holds a choice's outcome: new state, plus an optional reply and follow-up moment.
 */
package app.raltavik.data

import app.raltavik.domain.CreatureState
import app.raltavik.domain.Moment

data class ChooseResult(
    val state: CreatureState,
    val reply: String?,
    val followUp: Moment?,
)
