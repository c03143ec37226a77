/*
 * Absent optional fields are written as JSON null, so a round trip gives back null rather than
 * text. fromStored returns null for any unreadable entry, for example a missing intent or
 * client_action_id. Missing remember or client_ts fall back to false and 0.0.
 */
package app.raltavik.data

import org.json.JSONObject

/**
 * A queued action, stored as a compact JSON string.
 */
data class PendingActionEntry(
    val intent: String,
    val type: String?,
    val topic: String?,
    val remember: Boolean,
    val clientActionId: String,
    val clientTs: Double,
    val reason: String? = null,
) {
    fun serialize(): String = JSONObject().apply {
        put("intent", intent)
        put("type", type ?: JSONObject.NULL)
        put("topic", topic ?: JSONObject.NULL)
        put("remember", remember)
        put("client_action_id", clientActionId)
        put("client_ts", clientTs)
        put("reason", reason ?: JSONObject.NULL)
    }.toString()

    companion object {
        fun fromStored(s: String): PendingActionEntry? = try {
            val o = JSONObject(s)
            PendingActionEntry(
                intent = o.getString("intent"),
                type = if (o.isNull("type")) null else o.optString("type", null),
                topic = if (o.isNull("topic")) null else o.optString("topic", null),
                remember = o.optBoolean("remember", false),
                clientActionId = o.getString("client_action_id"),
                clientTs = o.optDouble("client_ts", 0.0),
                reason = if (o.isNull("reason")) null else o.optString("reason", null),
            )
        } catch (_: Throwable) {
            null
        }
    }
}
