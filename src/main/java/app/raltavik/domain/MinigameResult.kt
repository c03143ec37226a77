/*
 * Builds a minigame run outcome from JSON: the id and score come from the nested "run" object, and
 * all other fields come from the top level.
 */
package app.raltavik.domain

import org.json.JSONObject

data class MinigameResult(
    val runId: String,
    val normScore: Int,
    val isHighScore: Boolean,
    val needsInitials: Boolean,
    val rank: Int?,
    val leaderboard: List<LeaderRow>,
    val petLine: String,
    val previousBest: Int = 0,
) {
    companion object {
        /**
         * Throws JSONException if "run" or its "id" is missing, while other keys fall back to
         * defaults. rank is null both when the key is absent and when it holds JSON null.
         */
        fun fromJson(o: JSONObject) = MinigameResult(
            runId = o.getJSONObject("run").getString("id"),
            normScore = o.getJSONObject("run").optInt("norm_score", 0),
            isHighScore = o.optBoolean("is_high_score", false),
            needsInitials = o.optBoolean("needs_initials", false),
            rank = if (o.isNull("rank")) null else o.optInt("rank"),
            leaderboard = LeaderRow.listFrom(o.optJSONArray("leaderboard")),
            petLine = o.optString("pet_line", ""),
            previousBest = o.optInt("previous_best", 0),
        )
    }
}
