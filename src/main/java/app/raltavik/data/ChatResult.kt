/*
 * Holds a chat turn's outcome: creature state, resulting moment and the deflected flag.
 */
package app.raltavik.data

import app.raltavik.domain.CreatureState
import app.raltavik.domain.Moment

data class ChatResult(
    val state: CreatureState,
    val moment: Moment,
    val deflected: Boolean,
)
