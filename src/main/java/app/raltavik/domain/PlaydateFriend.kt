/*
 * Holds a playdate friend's state and builds it from a JSON object, filling absent fields with
 * defaults. It also picks an interest label for a locale, falling back through the Spanish label
 * and the favorite thing.
 */
package app.raltavik.domain

import org.json.JSONObject

/** El amigo que un Raltavik lleva en la sesión de playdate (su payload). */
data class PlaydateFriend(
    val name: String,
    val form: String,
    val energy: Float,
    val bond: Float,
    val curiosity: Float,
    val calm: Float,
    val hygiene: Float,
    val mood: String,
    val sleeping: Boolean,
    val ageDays: Float,
    val sceneId: String = "sanctuary_room",
    val interestLabels: Map<String, String> = emptyMap(),
    val favoriteThing: String = "",
) {
    companion object {
        fun fromJson(o: JSONObject): PlaydateFriend {
            val form = o.optString("form", "aura_dragon")
            // Used only when "scene_id" is absent or empty, because optString without a fallback
            // returns an empty string in that case.
            val defaultScene = SceneCatalog.defaultSceneFor(form)
            
            val iLabels = mutableMapOf<String, String>()
            val iObj = o.optJSONObject("interest")
            if (iObj != null) {
                val keys = iObj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // Each key of the "interest" object is kept as a locale code mapped to its
                    // label text.
                    iLabels[k] = iObj.optString(k)
                }
            }

            return PlaydateFriend(
                name = o.optString("name", ""),
                form = form,
                energy = o.optDouble("energy", 0.0).toFloat(),
                bond = o.optDouble("bond", 0.0).toFloat(),
                curiosity = o.optDouble("curiosity", 0.0).toFloat(),
                calm = o.optDouble("calm", 0.0).toFloat(),
                hygiene = o.optDouble("hygiene", 0.0).toFloat(),
                mood = o.optString("mood", "content"),
                sleeping = o.optBoolean("sleeping", false),
                ageDays = o.optDouble("age_days", 0.0).toFloat(),
                sceneId = o.optString("scene_id").ifEmpty { defaultScene },
                interestLabels = iLabels,
                favoriteThing = o.optString("favorite_thing", ""),
            )
        }
    }

    fun getLocalizedInterest(localeCode: String = "", ): String {
        val code = when {
            // Matching is a case-insensitive prefix test, so "pt-PT" and "PT" both become "pt-BR",
            // and an empty code falls through to "es".
            localeCode.startsWith("pt", true) -> "pt-BR"
            localeCode.startsWith("en", true) -> "en"
            else -> "es"
        }
        // Lookup order is the locale's label, then the "es" label, then favoriteThing, then a
        // built-in word. For example, "en" with only an "es" label returns the Spanish text.
        return interestLabels[code] ?: interestLabels["es"] ?: favoriteThing.ifEmpty { 
            if (code == "en") "science" else if (code == "pt-BR") "ciência" else "la ciencia"
        }
    }
}
