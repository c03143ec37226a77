package app.raltavik.data

import okhttp3.Request
import org.json.JSONObject

internal suspend fun ApiClient.execRequest(
    req: Request,
    llm: Boolean,
): JSONObject {
    // The llm flag picks httpLlm instead of http.
    val client = if (llm) httpLlm else http
    client.newCall(req).execute().use { r ->
        val text = r.body?.string() ?: ""
        if (!r.isSuccessful) throw ApiClient.ApiException("HTTP ${r.code}: $text")
        // A blank success body becomes an empty object instead of a parse error.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }
}
