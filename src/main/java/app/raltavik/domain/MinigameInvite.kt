/*
 * Holds a minigame invite parsed from JSON and keeps the raw game key, so an unknown key still
 * parses and minigame resolves to null.
 */
package app.raltavik.domain

import org.json.JSONObject

/** Invite to a minigame; duration in seconds. */
data class MinigameInvite(
    val game: String,
    val difficulty: Float,
    val durationS: Int,
) {
    val minigame: Minigame? get() = Minigame.fromWire(game)

    companion object {
        // game is required and throws if absent. Difficulty defaults to 0.35 and duration to 45
        // seconds.
        fun fromJson(o: JSONObject): MinigameInvite = MinigameInvite(
            game        = o.getString("game"),
            difficulty  = o.optDouble("difficulty", 0.35).toFloat(),
            durationS   = o.optInt("duration_s", 45),
        )
    }
}
