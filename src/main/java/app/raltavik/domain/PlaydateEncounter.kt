package app.raltavik.domain

import org.json.JSONException
import org.json.JSONObject

data class PlaydateEncounter(
    val id: String,
    val friendName: String,
    val friendForm: String,
    val reaction: String,
    val giftId: String?,
    val effective: Boolean,
    val createdAt: Long,
) {
    companion object {
        /**
         * A missing id or created_at throws JSONException, declared for Java callers. An absent or
         * JSON-null gift_id also yields null, reaction defaults to "cheerful" and effective
         * defaults to true.
         */
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): PlaydateEncounter = PlaydateEncounter(
            id = o.getString("id"),
            friendName = o.optString("friend_name", ""),
            friendForm = o.optString("friend_form", ""),
            reaction = o.optString("reaction", "cheerful"),
            // An empty gift_id counts as no gift.
            giftId = if (o.isNull("gift_id")) null else o.optString("gift_id").takeIf { it.isNotEmpty() },
            effective = o.optBoolean("effective", true),
            createdAt = TimestampParser.parse(o.getString("created_at")),
        )
    }
}
