package app.raltavik.data

import app.raltavik.domain.PlaydateCoopSession
import okhttp3.Request
import org.json.JSONObject

internal suspend fun ApiClient.requestPlaydateCoopStart(
    friendId: String,
    gameType: String,
    creatureId: String,
): PlaydateCoopSession {
    // friend_id and game_type are always sent, so neither may be null.
    val payload =
        JSONObject()
            .put("friend_id", friendId)
            .put("game_type", gameType)
    val request =
        authed(
            Request.Builder()
                .url("$base/v1/creatures/$creatureId/playdate/coop/start")
                .post(body(payload)),
        ).build()
    val o = exec(request)
    // The response root is parsed directly as the new coop session.
    return PlaydateCoopSession.fromJson(o)
}
