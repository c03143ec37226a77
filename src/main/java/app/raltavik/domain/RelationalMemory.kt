package app.raltavik.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * Relational memory: per-day reflections and moods, open questions and themes.
 */
data class RelationalMemory(
    val days: List<Day>,
    val openQuestions: List<String>,
    val themes: List<String>,
) {
    val isEmpty: Boolean get() = days.isEmpty() && openQuestions.isEmpty() && themes.isEmpty()

    /** One day's record: its reflection text (if any) and its mood (if any). */
    data class Day(val day: String, val text: String?, val mood: String?)

    companion object {
        /**
         * Parses the JSON shape. `daily_reflection` rows and the `mood_streak` map arrive
         * separately, so they are joined by day here, newest day first.
         */
        fun fromJson(o: JSONObject): RelationalMemory {
            val reflections = o.optJSONArray("daily_reflection")
            val textByDay = (0 until (reflections?.length() ?: 0)).mapNotNull { i ->
                val r = reflections?.optJSONObject(i) ?: return@mapNotNull null
                val d = r.optString("day"); val t = r.optString("text")
                // optString gives "" for a missing key, so rows without a day or text are dropped.
                // With a repeated day, toMap keeps the last row.
                if (d.isNotBlank() && t.isNotBlank()) d to t else null
            }.toMap()
            val streak = o.optJSONObject("mood_streak")
            val moodByDay = streak?.let { m ->
                m.keys().asSequence()
                    .associateWith { m.optString(it) }
                    .filterValues { it.isNotBlank() && it != "null" }
            } ?: emptyMap<String, String>()
            // The key union lists each day once. The sort is by string, so "newest first" holds
            // only when day keys sort by date.
            val days = (textByDay.keys + moodByDay.keys)
                .sortedDescending()
                .map { d -> Day(d, textByDay[d], moodByDay[d]) }

            val threads = o.optJSONArray("open_threads")
            val open = (0 until (threads?.length() ?: 0)).mapNotNull { i ->
                val t = threads?.optJSONObject(i) ?: return@mapNotNull null
                // A thread with no status counts as open.
                if (t.optString("status", "open") != "open") return@mapNotNull null
                t.optString("question").takeIf { it.isNotBlank() }
            }
            val themesJson = o.optJSONArray("themes")
            val themes = (0 until (themesJson?.length() ?: 0)).mapNotNull { i ->
                themesJson?.optJSONObject(i)?.optString("label")?.takeIf { it.isNotBlank() && it != "null" }
            }
            return RelationalMemory(days, open, themes)
        }
    }
}
