/*
 * Holds one leaderboard row and builds rows from a JSON array, filling missing fields with
 * defaults.
 */
package app.raltavik.domain

import org.json.JSONArray

/** One leaderboard row. */
data class LeaderRow(val initials: String, val normScore: Int, val isYou: Boolean) {
    companion object {
        fun listFrom(arr: JSONArray?): List<LeaderRow> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).map {
                // Throws on any non-object element, so one bad entry fails the whole list.
                val o = arr.getJSONObject(it)
                LeaderRow(
                    o.optString("initials", "AAAA"),
                    o.optInt("norm_score", 0),
                    o.optBoolean("is_you", false),
                )
            }
        }
    }
}
