package app.raltavik.domain

import org.json.JSONObject

/**
 * Snapshot of a two-player game. Scores are kept per role rather than per viewer, and stateData
 * holds the game-specific JSON unparsed.
 */
data class PlaydateCoopSession(
    val id: String,
    val gameType: String,
    val status: String,
    val step: Int,
    val scoreHost: Int,
    val scoreVisitor: Int,
    val targetScore: Int,
    val stateData: JSONObject,
    val myRole: String,
    val partnerName: String,
    val partnerForm: String,
    val partnerId: String,
    val createdAt: Long,
    val updatedAt: Long,
    val expiresAt: Long,
) {
    /**
     * Matching is exact and case-sensitive, so any role string other than "host" counts as not
     * host, while a missing my_role defaults to host in fromJson.
     */
    val isHost: Boolean get() = myRole == "host"
    /**
     * A session can be neither completed nor failed, as with the default status "playing".
     */
    val isCompleted: Boolean get() = status == "completed"
    val isFailed: Boolean get() = status == "failed"

    companion object {
        /**
         * Only id and game_type are required. Every other key has a default, stateData is never
         * null, and the result for a missing timestamp depends on how TimestampParser handles what
         * optString returns.
         */
        fun fromJson(o: JSONObject): PlaydateCoopSession = PlaydateCoopSession(
            id = o.getString("id"),
            gameType = o.getString("game_type"),
            status = o.optString("status", "playing"),
            step = o.optInt("step", 0),
            scoreHost = o.optInt("score_host", 0),
            scoreVisitor = o.optInt("score_visitor", 0),
            targetScore = o.optInt("target_score", 100),
            stateData = o.optJSONObject("state_data") ?: JSONObject(),
            myRole = o.optString("my_role", "host"),
            partnerName = o.optString("partner_name", ""),
            partnerForm = o.optString("partner_form", ""),
            partnerId = o.optString("partner_id", ""),
            createdAt = TimestampParser.parse(o.optString("created_at")),
            updatedAt = TimestampParser.parse(o.optString("updated_at")),
            expiresAt = TimestampParser.parse(o.optString("expires_at")),
        )
    }
}
