/*
 * Parses a moment from JSON: its text, optional choices, an optional minigame invite and optional
 * request details. At the top level only "id" and "text" are required.
 */
package app.raltavik.domain

import org.json.JSONObject

data class Moment(
    val id: String,
    val kind: String,
    val text: String,
    val ackBond: Float,
    val choices: List<Choice> = emptyList(),
    val minigame: MinigameInvite? = null,
    val requestType: String? = null,
    val fulfillGesture: String? = null,
    val expiresInS: Int? = null,
    val freeText: Boolean = false,
) {
    data class Choice(val id: String, val text: String)

    companion object {
        fun fromJson(o: JSONObject): Moment {
            val choicesJson = o.optJSONArray("choices")
            // A missing "choices" array yields an empty list. Each entry needs string "id" and
            // "text", or JSONException is thrown.
            val choices = if (choicesJson == null) emptyList()
            else (0 until choicesJson.length()).map { i ->
                val c = choicesJson.getJSONObject(i)
                Choice(c.getString("id"), c.getString("text"))
            }
            return Moment(
                id = o.getString("id"),
                kind = o.optString("kind"),
                text = o.getString("text"),
                ackBond = o.optDouble("ack_bond", 0.0).toFloat(),
                choices = choices,
                minigame = o.optJSONObject("minigame")?.let(MinigameInvite::fromJson),
                requestType = o.optString("request_type").takeIf { it.isNotBlank() },
                fulfillGesture = o.optString("fulfill_gesture").takeIf { it.isNotBlank() },
                expiresInS = if (o.isNull("expires_in_s")) null else o.optInt("expires_in_s"),
                freeText = o.optBoolean("free_text", false),
            )
        }
    }
}
