package app.raltavik.data

import app.raltavik.domain.ActiveAction
import app.raltavik.domain.CreatureState
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

internal suspend fun ApiClient.requestStartAction(
    type: String,
    remember: Boolean,
    topic: String?,
    clientActionId: String?,
    creatureId: String,
): Pair<ActiveAction, CreatureState> {
    // type and remember are always sent, while topic and client_action_id are sent only when
    // non-null.
    val payload = JSONObject()
        .put("type", type)
        .put("remember", remember)
    if (topic != null) payload.put("topic", topic)
    if (clientActionId != null) payload.put("client_action_id", clientActionId)
    val req =
        authed(
            Request.Builder()
                .url("$base/v1/creatures/$creatureId/actions/start")
                .post(body(payload)),
        ).build()
    (execute(req, llm = true) as Response).use { r ->
        val text = r.body?.string() ?: ""
        // 409: another action is already running; report it to the caller
        if (r.code == 409) {
            // The conflict body must have the shape {"detail":{"active":{...}}}. Any other shape
            // throws JSONException instead of the conflict exception.
            val detail = JSONObject(text).getJSONObject("detail")
            throw ActiveActionConflictException(
                ActiveAction.fromJson(detail.getJSONObject("active")),
            )
        }
        // This runs after the 409 check, so a conflict never surfaces as a generic ApiException.
        if (!r.isSuccessful) throw ApiClient.ApiException("HTTP ${r.code}: $text")
        val o = JSONObject(text)
        return ActiveAction.fromJson(o.getJSONObject("action")) to
            CreatureState.fromJson(o.getJSONObject("creature"))
    }
}
