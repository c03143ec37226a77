package app.raltavik.data

import app.raltavik.domain.ActiveAction
import app.raltavik.domain.Artifact
import app.raltavik.domain.CreatureState
import app.raltavik.domain.Memory
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Completes the creature's current action through the LLM client. The response must carry action
 * and creature, while memory and artifact are optional.
 */
internal suspend fun ApiClient.requestCompleteAction(
    clientActionId: String?,
    creatureId: String,
): ApiClient.CompleteActionResult {
    val payload = JSONObject()
    // When the id is null the key is left out, so it is never sent as JSON null.
    if (clientActionId != null) payload.put("client_action_id", clientActionId)
    val req =
        authed(
            Request.Builder()
                .url("$base/v1/creatures/$creatureId/actions/complete")
                .post(body(payload)),
        ).build()
    (execute(req, llm = true) as Response).use { r ->
        val text = r.body?.string() ?: ""
        // The body is read before this check so the exception message carries the server's error
        // text.
        if (!r.isSuccessful) throw ApiClient.ApiException("HTTP ${r.code}: $text")
        val o = JSONObject(text)
        return ApiClient.CompleteActionResult(
            ActiveAction.fromJson(o.getJSONObject("action")),
            CreatureState.fromJson(o.getJSONObject("creature")),
            if (o.isNull("memory")) null else Memory.fromJson(o.getJSONObject("memory")),
            if (o.isNull(
                    "artifact",
                )
            ) {
                null
            } else {
                Artifact.fromJson(o.getJSONObject("artifact"))
            },
        )
    }
}
