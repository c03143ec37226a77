/*
 * Builds a meeting record from a JSON object; it requires a nested friend object and fills any
 * absent field with a default.
 */
package app.raltavik.domain

import org.json.JSONException
import org.json.JSONObject

/**
 * The record of a single Playdate run.
 */
data class PlaydateMeeting(
    val friend: PlaydateFriend,
    val reaction: String,
    val giftId: String?,
    val effects: Map<String, Float>,
    val friendEffects: Map<String, Float>,
    val effective: Boolean,
    val artifactId: String?,
    val unlockedScene: String? = null,
) {
    companion object {
        /**
         * getJSONObject throws when "friend" is missing or is not an object, while the other reads
         * use opt methods with fallback values.
         */
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): PlaydateMeeting {
            val effects = effectsOf(o.optJSONObject("effects"))
            val friendEffects = effectsOf(o.optJSONObject("friend_effects"))
            return PlaydateMeeting(
                friend = PlaydateFriend.fromJson(o.getJSONObject("friend")),
                reaction = o.optString("reaction", "cheerful"),
                giftId = if (o.isNull("gift_id")) null else o.optString("gift_id").ifEmpty { null },
                effects = effects,
                friendEffects = friendEffects,
                effective = o.optBoolean("effective", true),
                artifactId = if (o.isNull("artifact_id")) null else o.optString("artifact_id").ifEmpty { null },
                unlockedScene = if (o.isNull("unlocked_scene")) null
                else o.optString("unlocked_scene").ifEmpty { null },
            )
        }

        // Reads every key of the object as a float; non-numeric values become 0.
        private fun effectsOf(o: JSONObject?): Map<String, Float> {
            // A missing effects object yields an empty map rather than an error.
            if (o == null) return emptyMap()
            return o.keys().asSequence().associateWith { k -> o.optDouble(k, 0.0).toFloat() }
        }
    }
}
