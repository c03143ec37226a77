/*
 * Models one stored memory built from a JSON object and shows its age as a short relative phrase.
 * fromJson is strict about id, topic and created_at, but it gives source a default and turns JSON
 * nulls, blank facts and negative durations into absent values. ageString compares a clock value
 * from the caller with createdAt and takes its wording from an AgeWords set that can be swapped.
 */
package app.raltavik.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * One stored memory. The payload is a small list of concrete [facts];
 * [reflection] is an optional sentence that goes with them.
 */
data class Memory(
    val id: String,
    val topic: String,
    val source: String,
    val reflection: String?,
    val facts: List<String>,
    val theme: String?,
    val durationMin: Int?,
    val createdAt: Long,
) {
    /**
     * Each count template takes a single integer through String.format, so a replacement set must
     * keep exactly one %d in those three fields.
     */
    data class AgeWords(
        val justNow: String,
        val minAgo: String,   // %d
        val hourAgo: String,  // %d
        val dayAgo: String,   // %d
        val longAgo: String,
    ) {
        companion object {
            val EN = AgeWords(
                justNow = "just now",
                minAgo  = "%dm ago",
                hourAgo = "%dh ago",
                dayAgo  = "%dd ago",
                longAgo = "a while ago",
            )
        }
    }

    fun ageString(now: Long, w: AgeWords = AgeWords.EN): String {
        // The difference is clamped at zero, so a createdAt later than now shows justNow. For
        // example, a difference of 7,500,000 gives 7500 seconds, which prints "2h ago".
        val seconds = ((now - createdAt) / 1000L).coerceAtLeast(0L)
        return when {
            seconds < 60L       -> w.justNow
            seconds < 3600L     -> w.minAgo.format(seconds / 60L)
            seconds < 86_400L   -> w.hourAgo.format(seconds / 3600L)
            // 2,592,000 seconds is 30 days. Anything at least that old shows longAgo, which has no
            // number.
            seconds < 2_592_000L -> w.dayAgo.format(seconds / 86_400L)
            else                -> w.longAgo
        }
    }

    companion object {
        fun fromJson(o: JSONObject): Memory {
            val factsArr = o.optJSONArray("facts") ?: JSONArray()
            // Null and blank entries are dropped, so facts can be an empty list.
            val items = (0 until factsArr.length()).mapNotNull { i ->
                // optString turns a JSON null into the text "null", so null entries are checked first.
                if (factsArr.isNull(i)) null else factsArr.optString(i, null)?.takeIf { it.isNotBlank() }
            }
            // getString throws if id, topic or created_at is missing, and the whole parse fails. A
            // missing or non-numeric duration_min falls back to -1, which the takeIf turns into
            // null.
            return Memory(
                id        = o.getString("id"),
                topic     = o.getString("topic"),
                source    = o.optString("source", "study"),
                reflection= if (o.isNull("reflection")) null else o.optString("reflection", null),
                facts     = items,
                theme     = if (o.isNull("theme")) null else o.optString("theme", null),
                durationMin = if (o.isNull("duration_min")) null
                              else o.optInt("duration_min", -1).takeIf { it >= 0 },
                createdAt = TimestampParser.parse(o.getString("created_at")),
            )
        }
    }
}
