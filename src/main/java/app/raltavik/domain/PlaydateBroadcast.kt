package app.raltavik.domain

import org.json.JSONObject

/**
 * One parsed broadcast. isLive compares expiresAt with System.currentTimeMillis, so
 * TimestampParser must yield milliseconds on that scale, and liveness depends on expiresAt alone,
 * never on ttlS.
 */
data class PlaydateBroadcast(
    val code: String,
    val expiresAt: Long,
    val ttlS: Int,
    val recentVisitor: PlaydateFriend? = null,
    val activeCoopSession: PlaydateCoopSession? = null,
) {
    /** Whether the broadcast is still within its TTL window. */
    fun isLive(nowMs: Long = System.currentTimeMillis()): Boolean = nowMs < expiresAt

    companion object {
        /**
         * A missing code or expires_at makes getString throw JSONException. ttl_s falls back to
         * 900 when absent or not numeric, and an absent nested object leaves its field null.
         */
        fun fromJson(o: JSONObject): PlaydateBroadcast = PlaydateBroadcast(
            code = o.getString("code"),
            expiresAt = TimestampParser.parse(o.getString("expires_at")),
            ttlS = o.optInt("ttl_s", 900),
            recentVisitor = o.optJSONObject("recent_visitor")?.let { PlaydateFriend.fromJson(it) },
            activeCoopSession = o.optJSONObject("active_coop_session")?.let { PlaydateCoopSession.fromJson(it) },
        )
    }
}
