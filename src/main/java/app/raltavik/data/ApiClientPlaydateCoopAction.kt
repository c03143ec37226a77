package app.raltavik.data

import app.raltavik.domain.PlaydateCoopSession
import okhttp3.Request
import org.json.JSONObject

internal suspend fun ApiClient.requestPlaydateCoopAction(
    action: String,
    payload: JSONObject,
    creatureId: String,
    sessionId: String,
): PlaydateCoopSession {
    // The payload object is nested unchanged under "payload", next to the action name.
    val bodyObj =
        JSONObject()
            .put("action", action)
            .put("payload", payload)
    val request =
        authed(
            Request.Builder()
                .url("$base/v1/creatures/$creatureId/playdate/coop/$sessionId/action")
                .post(body(bodyObj)),
        ).build()
    val o = exec(request)
    // The whole response root is the session. It has no wrapper key, unlike the action endpoints.
    return PlaydateCoopSession.fromJson(o)
}
