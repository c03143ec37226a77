/*
 * Holds the result of one interaction and parses it from a server JSON object, falling back to an
 * applied, normal outcome whenever a field is missing or blank.
 */
package app.raltavik.domain

import org.json.JSONObject

// Result of one interaction. Only an "applied" outcome applies the stat
// `effects`; a refusal applies nothing and can suggest another interaction.
data class InteractionOutcome(
    val outcome: String = APPLIED, // applied | refused | diminished
    val reactionKey: String = KEY_NORMAL,
    val refused: Boolean = false,
    val suggest: String? = null, // interaction suggested instead
    val effects: Map<String, Float> = emptyMap(), // the effects actually applied
) {
    /**
     * True only when outcome is exactly DIMINISHED; refusal is read from the separate refused
     * flag, not from this.
     */
    val diminished: Boolean get() = outcome == DIMINISHED

    companion object {
        const val APPLIED = "applied"
        const val REFUSED = "refused"
        const val DIMINISHED = "diminished"

        const val KEY_NORMAL = "normal"
        const val KEY_SATED = "sated"
        const val KEY_REFUSE_TIRED = "refuse_tired"
        const val KEY_REFUSE_FULL = "refuse_full"
        const val KEY_REFUSE_BUSY = "refuse_busy"
        const val KEY_REFUSE_DISLIKE = "refuse_dislike"
        const val KEY_WRONG_TIME = "wrong_time"
        const val KEY_LOW_CONDITION = "low_condition"
        const val KEY_CRAVING = "craving"
        const val KEY_BORED_REPEAT = "bored_repeat"
        const val KEY_DISLIKE = "dislike"
        const val KEY_FAVORITE = "favorite"

        /** Safe optimistic fallback for an unknown/offline interaction. */
        val APPLIED_DEFAULT = InteractionOutcome()

        /**
         * Reads each field on its own, so an object carrying only refused=true still reports
         * outcome applied unless outcome is also sent.
         */
        fun fromJson(o: JSONObject): InteractionOutcome {
            val fx = mutableMapOf<String, Float>()
            // A missing or non-object effects_applied leaves the map empty; a non-numeric value
            // under a key becomes 0f.
            o.optJSONObject("effects_applied")?.let { e ->
                e.keys().forEach { k -> fx[k] = e.optDouble(k, 0.0).toFloat() }
            }
            return InteractionOutcome(
                outcome = o.optString("outcome", APPLIED).ifBlank { APPLIED },
                reactionKey = o.optString("reaction_key", KEY_NORMAL).ifBlank { KEY_NORMAL },
                refused = o.optBoolean("refused", false),
                suggest = if (o.isNull("suggest")) null
                else o.optString("suggest").takeIf { it.isNotBlank() },
                effects = fx,
            )
        }
    }
}
