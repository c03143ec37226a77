package app.raltavik.domain

import org.json.JSONObject

/** JSONObject helpers for reading interaction catalog entries. */
private fun JSONObject?.toFloatMap(): Map<String, Float> {
    if (this == null) return emptyMap()
    val out = HashMap<String, Float>()
    val it = keys()
    // Non-numeric values are kept as 0 rather than dropped, so every key in the object appears in
    // the map.
    while (it.hasNext()) { val k = it.next(); out[k] = optDouble(k, 0.0).toFloat() }
    return out
}

private fun JSONObject?.toBoolMap(): Map<String, Boolean> {
    if (this == null) return emptyMap()
    val out = HashMap<String, Boolean>()
    val it = keys()
    // Values that are not booleans are kept as false rather than dropped.
    while (it.hasNext()) { val k = it.next(); out[k] = optBoolean(k, false) }
    return out
}

private fun JSONObject?.toEffect(): Effect = if (this == null) Effect() else Effect(
    optDouble("energy", 0.0).toFloat(), optDouble("bond", 0.0).toFloat(),
    optDouble("curiosity", 0.0).toFloat(), optDouble("calm", 0.0).toFloat(),
    optDouble("hygiene", 0.0).toFloat(),
)

/** The string at [key], or null when it is JSON null, missing or empty. */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key, "").ifEmpty { null }
