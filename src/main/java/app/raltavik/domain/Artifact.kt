package app.raltavik.domain

import org.json.JSONObject

/** A keepsake artifact, parsed from its JSON form. */
data class Artifact(
    val id: String,
    val kind: String,          // anecdote | note | dream | drawing | photo | postcard | souvenir
    val title: String,
    val body: String?,
    val artRef: String?,
    val sourceActionId: String?,
    /** The object this keepsake also unlocked (meta.unlocked_object);
        null when missing or blank. */
    val unlockedObject: String?,
    val favorite: Boolean,
    val seen: Boolean,
    /** Epoch millis parsed from `created_at`. */
    val createdAt: Long,
    /** Raw meta object (playdate fields: visitor_name/form,
        host_name/form, scene_id, playdate, photo). Null when absent. */
    val meta: JSONObject? = null,
) {
    /** True for a playdate photo:
          - `kind == "photo"`, or
          - `meta.playdate` together with `meta.photo`, or
          - `meta.playdate` with `art_ref` starting "playdate_photo". */
    val isPlaydatePhoto: Boolean
        get() = when {
            kind == "photo" -> true
            // The `== true` test also proves `meta` is non-null, so the second `optBoolean` needs
            // no `?.`. A missing `photo` flag reads as false.
            meta?.optBoolean("playdate") == true && meta.optBoolean("photo") ->
                true
            meta?.optBoolean("playdate") == true &&
                artRef?.startsWith("playdate_photo") == true -> true
            else -> false
        }

    /** Playdate participant fields from meta; null when missing or blank. */
    val visitorName: String? get() = meta?.optString("visitor_name")?.takeIf { it.isNotBlank() }
    val visitorForm: String? get() = meta?.optString("visitor_form")?.takeIf { it.isNotBlank() }
    val hostName: String? get() = meta?.optString("host_name")?.takeIf { it.isNotBlank() }
    val hostForm: String? get() = meta?.optString("host_form")?.takeIf { it.isNotBlank() }
    /** Scene id from meta; null when missing or blank. */
    val sceneId: String? get() = meta?.optString("scene_id")?.takeIf { it.isNotBlank() }

    /** An emoji tag for the artifact's kind ("✨" for any other kind). */
    fun emoji(): String =
        when (kind) {
            "postcard" -> "\uD83D\uDCEE"
            "dream" -> "\uD83D\uDCA4"
            "drawing" -> "\uD83C\uDFA8"
            "note" -> "\uD83D\uDCD3"
            "anecdote" -> "\uD83C\uDF24"
            "souvenir" -> "\uD83E\uDEA8"
            "photo" -> "\uD83D\uDCF8"
            else -> "\u2728"
        }

    companion object {
        fun fromJson(o: JSONObject): Artifact {
            // Meta is read once and shared, so `unlockedObject` and the playdate getters see the
            // same object.
            val meta = o.optJSONObject("meta")
            return Artifact(
                id = o.getString("id"),
                kind = o.optString("kind", "note"),
                title = o.optString("title", ""),
                body = if (o.isNull("body")) null else o.optString("body", null),
                artRef = if (o.isNull("art_ref")) null else o.optString("art_ref", null),
                sourceActionId = if (o.isNull("source_action_id")) null
                else o.optString("source_action_id", null),
                unlockedObject = meta?.optString("unlocked_object", null)?.takeIf { it.isNotBlank() },
                favorite = o.optBoolean("favorite", false),
                seen = o.optBoolean("seen", false),
                createdAt = TimestampParser.parse(o.getString("created_at")),
                meta = meta,
            )
        }

        /**
         * Malformed text throws JSONException here.
         */
        fun fromJsonString(s: String): Artifact = fromJson(JSONObject(s))
    }
}
