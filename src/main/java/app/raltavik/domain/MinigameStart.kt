/*
 * Parses the settings of a minigame session from JSON. "game", "difficulty" and "duration_s" are
 * required and throw JSONException when absent, while the score fields default to 0.
 */
package app.raltavik.domain

import org.json.JSONObject

data class MinigameStart(
    val game: String,
    val difficulty: Float,
    val durationS: Int,
    val scoreToBeat: Int,
    val personalBest: Int = 0,
    val scoreCeiling: Int = 0,
) {
    companion object {
        fun fromJson(o: JSONObject) = MinigameStart(
            game = o.getString("game"),
            difficulty = o.getDouble("difficulty").toFloat(),
            durationS = o.getInt("duration_s"),
            scoreToBeat = o.optInt("score_to_beat", 0),
            personalBest = o.optInt("personal_best", 0),
            scoreCeiling = o.optInt("score_ceiling", 0),
        )
    }
}
