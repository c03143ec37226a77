/*
 * Holds one achievement's progress and builds it from a JSON object, where only the id is required
 * and every other field falls back to a default.
 */
package app.raltavik.domain

import org.json.JSONObject

/** Achievement progress entry. */
data class Achievement(
    val id: String,
    val emoji: String,
    val title: String,
    val desc: String,
    val earned: Boolean,
    val progress: Int,
    val target: Int,
) {
    /**
     * Clamped to 0..1: progress 3 with target 4 gives 0.75, and a target of zero or less gives 0.
     */
    val ratio: Float get() = if (target > 0) (progress.toFloat() / target).coerceIn(0f, 1f) else 0f

    companion object {
        fun fromJson(o: JSONObject): Achievement = Achievement(
            id = o.getString("id"),
            emoji = o.optString("emoji"),
            title = o.optString("title"),
            desc = o.optString("desc"),
            earned = o.optBoolean("earned", false),
            progress = o.optInt("progress", 0),
            target = o.optInt("target", 1),
        )
    }
}
