/*
 * Holds one creature's full snapshot as an immutable data class and converts it to and from a
 * single JSON object. toJson writes each field under a snake_case key and nests the ritual values
 * under "today" and "rituals"; fromJson reads the same layout back. On read only id, name, energy,
 * bond, curiosity and calm are required. Every other key falls back to a fixed value, and for
 * fields with a constructor default that value matches it. satedSeen is never written or read, so
 * it is empty after every load.
 */
package app.raltavik.domain

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class CreatureState(
    val id: String,
    val name: String,
    val energy: Float,
    val bond: Float,
    val curiosity: Float,
    val calm: Float,
    val hygiene: Float = 82f,
    val condition: Float = 70f,
    val initiative: Float = 0.6f,
    val rapport: Float = 0.5f,
    val shy: Boolean = false,
    val abandonmentStage: String = "none",
    val dormant: Boolean = false,
    val neglectMark: Float = 0f,
    val lost: Boolean = false,
    val personality: Map<String, Float>,
    val dominantForm: String,
    val settled: Boolean,
    val settledForm: String?,
    val sleeping: Boolean,
    val mood: String,
    val timeOfDay: Float,
    val isNight: Boolean,
    val ageDays: Float,
    // serialised under "today" / "rituals"
    val pendingRituals: List<String> = emptyList(),
    val anticipatedRituals: List<String> = emptyList(),
    val bedtimeStreak: Int = 0,
    val needsNightlight: Boolean = false,
    val unlockedObjects: Set<String> = emptySet(),
    val sceneId: String = "sanctuary_room",
    val unlockedScenes: Set<String> = emptySet(),
    val genomeJson: String? = null,
    val genomeVersion: Int = 0,
    // per-memory "already satieted" tracker: objId -> last-seen signature.
    // Mutable + excluded from JSON (session-only).
    var satedSeen: MutableMap<String, String> = mutableMapOf(),
) {
    /**
     * Floats are widened to doubles before being put, and fromJson narrows them back, so values
     * round-trip at float precision.
     */
    fun toJson(): String {
        val j = JSONObject()
        j.put("id", id); j.put("name", name)
        j.put("energy", energy.toDouble()); j.put("bond", bond.toDouble())
        j.put("curiosity", curiosity.toDouble()); j.put("calm", calm.toDouble())
        j.put("hygiene", hygiene.toDouble()); j.put("condition", condition.toDouble())
        j.put("initiative", initiative.toDouble()); j.put("rapport", rapport.toDouble())
        j.put("shy", shy); j.put("abandonment_stage", abandonmentStage)
        j.put("dormant", dormant); j.put("neglect_mark", neglectMark.toDouble()); j.put("lost", lost)
        j.put("personality", JSONObject(personality.mapValues { it.value.toDouble() }))
        j.put("dominant_form", dominantForm)
        // A null settledForm is stored as an explicit JSON null rather than omitting the key;
        // fromJson's isNull check maps both forms back to null.
        j.put("settled", settled); j.put("settled_form", settledForm ?: JSONObject.NULL)
        j.put("sleeping", sleeping); j.put("mood", mood)
        j.put("time_of_day", timeOfDay.toDouble()); j.put("is_night", isNight)
        j.put("age_days", ageDays.toDouble())
        // These three fields live in a nested object, so fromJson must look them up inside "today"
        // and not at the top level.
        j.put("today", JSONObject().apply {
            put("pending_rituals", JSONArray(pendingRituals))
            put("anticipated_rituals", JSONArray(anticipatedRituals))
            put("needs_nightlight", needsNightlight)
        })
        j.put("rituals", JSONObject().apply {
            put("bedtime", JSONObject().apply { put("streak", bedtimeStreak) })
        })
        // Sets are written as arrays in iteration order; reading them back into a set drops any
        // duplicates.
        j.put("unlocked_objects", JSONArray(unlockedObjects.toList()))
        j.put("scene_id", sceneId)
        j.put("unlocked_scenes", JSONArray(unlockedScenes.toList()))
        // The genome is embedded as a nested object, not a quoted string. If genomeJson is null or
        // fails to parse, JSON null is written, so a later load yields genomeJson = null.
        j.put("genome", genomeJson?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject.NULL)
        j.put("genome_version", genomeVersion)
        return j.toString()
    }

    companion object {
        fun fromJson(o: JSONObject): CreatureState {
            val p = o.optJSONObject("personality") ?: JSONObject()
            val pm = mutableMapOf<String, Float>()
            // Each personality value is read as a double and narrowed to float; a missing
            // "personality" object yields an empty map.
            for (k in p.keys()) pm[k] = p.getDouble(k).toFloat()
            // The getString and getDouble calls throw JSONException when their key is absent, so a
            // record lacking any of the six required fields cannot load.
            return CreatureState(
                id = o.getString("id"), name = o.getString("name"),
                energy = o.getDouble("energy").toFloat(), bond = o.getDouble("bond").toFloat(),
                curiosity = o.getDouble("curiosity").toFloat(), calm = o.getDouble("calm").toFloat(),
                hygiene = o.optDouble("hygiene", 82.0).toFloat(),
                condition = o.optDouble("condition", 70.0).toFloat(),
                initiative = o.optDouble("initiative", 0.6).toFloat(),
                rapport = o.optDouble("rapport", 0.5).toFloat(),
                shy = o.optBoolean("shy", false),
                abandonmentStage = o.optString("abandonment_stage", "none"),
                dormant = o.optBoolean("dormant", false),
                neglectMark = o.optDouble("neglect_mark", 0.0).toFloat(),
                lost = o.optBoolean("lost", false),
                personality = pm,
                dominantForm = o.optString("dominant_form", "wisp"),
                settled = o.optBoolean("settled", false),
                settledForm = if (o.isNull("settled_form")) null else o.optString("settled_form"),
                sleeping = o.optBoolean("sleeping", false),
                mood = o.optString("mood", "content"),
                timeOfDay = o.optDouble("time_of_day", 12.0).toFloat(),
                isNight = o.optBoolean("is_night", false),
                ageDays = o.optDouble("age_days", 0.0).toFloat(),
                pendingRituals = jsonStrList(o.optJSONObject("today"), "pending_rituals"),
                anticipatedRituals = jsonStrList(o.optJSONObject("today"), "anticipated_rituals"),
                bedtimeStreak = o.optJSONObject("rituals")?.optJSONObject("bedtime")?.optInt("streak", 0) ?: 0,
                needsNightlight = o.optJSONObject("today")?.optBoolean("needs_nightlight", false) ?: false,
                unlockedObjects = o.optJSONArray("unlocked_objects")?.let { arr ->
                    (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotEmpty() } }.toSet()
                } ?: emptySet(),
                sceneId = o.optString("scene_id", "sanctuary_room"),
                unlockedScenes = o.optJSONArray("unlocked_scenes")?.let { arr ->
                    (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotEmpty() } }.toSet()
                } ?: emptySet(),
                genomeJson = o.optJSONObject("genome")?.toString(),
                genomeVersion = o.optInt("genome_version", 0),
            )
        }
        /**
         * Throws when the text is not a valid JSON object, before any field is read.
         */
        @Throws(JSONException::class)
        fun fromJsonString(s: String): CreatureState = fromJson(JSONObject(s))
        /**
         * Returns an empty list when the parent object or the array is missing. Unlike the
         * unlocked sets, entries are kept in order and empty strings are not filtered out.
         */
        private fun jsonStrList(o: JSONObject?, key: String): List<String> {
            val arr = o?.optJSONArray(key) ?: return emptyList()
            return (0 until arr.length()).map { arr.getString(it) }
        }
    }
}
