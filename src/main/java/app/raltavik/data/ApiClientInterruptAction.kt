package app.raltavik.data

import app.raltavik.domain.ActiveAction
import app.raltavik.domain.CreatureState
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Returns the interrupted action, the updated creature and the frustration line.
 */
internal suspend fun ApiClient.requestInterruptAction(
    clientActionId: String?,
    reason: String?,
    creatureId: String,
): Triple<ActiveAction, CreatureState, String> {
    val payload = JSONObject()
    // Null id and reason are left out of the body rather than sent as null.
    if (clientActionId != null) payload.put("client_action_id", clientActionId)
    if (reason != null) payload.put("reason", reason)
    val req =
        authed(
            Request.Builder()
                .url("$base/v1/creatures/$creatureId/actions/interrupt")
                .post(body(payload)),
        ).build()
    (execute(req, llm = true) as Response).use { r ->
        val text = r.body?.string() ?: ""
        if (!r.isSuccessful) throw ApiClient.ApiException("HTTP ${r.code}: $text")
        val o = JSONObject(text)
        return Triple(
            ActiveAction.fromJson(o.getJSONObject("action")),
            CreatureState.fromJson(o.getJSONObject("creature")),
            o.getString("frustration_line"),
        )
    }
}
