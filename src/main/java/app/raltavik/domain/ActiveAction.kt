/*
 * Models one timed action with start and end instants and a status, and converts it to and from
 * JSON. Timestamps are written as epoch milliseconds, but parsing accepts those or ISO-8601
 * strings. Progress is recomputed from the timestamps at parse time, not read back.
 */
package app.raltavik.domain

import org.json.JSONObject

data class ActiveAction(
    val id: String,
    val type: String,
    val startedAt: Long,
    val endsAt: Long,
    val topic: String?,
    val remember: Boolean,
    val status: String,
    val interruptReason: String?,
    val progress: Float,
    val createdAt: Long,
    val updatedAt: Long,
) {
    /**
     * Goes negative once endsAt has passed.
     */
    fun timeRemainingMs(now: Long): Long = endsAt - now
    /**
     * These two split status "active" at endsAt, and now equal to endsAt counts as expired. Any
     * other status is neither active nor expired.
     */
    fun isActive(now: Long): Boolean = status == "active" && now < endsAt
    fun isExpired(now: Long): Boolean = status == "active" && now >= endsAt

    fun toJson(): String {
        val obj = JSONObject()
        obj.put("id", id)
        obj.put("type", type)
        obj.put("started_at", startedAt)
        obj.put("ends_at", endsAt)
        // Null optionals are written as JSON null, so fromJson's isNull check maps them back to
        // null.
        obj.put("topic", topic ?: JSONObject.NULL)
        obj.put("remember", remember)
        obj.put("status", status)
        obj.put("interrupt_reason", interruptReason ?: JSONObject.NULL)
        obj.put("progress", progress.toDouble())
        obj.put("created_at", createdAt)
        obj.put("updated_at", updatedAt)
        return obj.toString()
    }

    companion object {
        fun fromJson(o: JSONObject): ActiveAction = ActiveAction(
            id = o.getString("id"),
            type = o.getString("type"),
            startedAt = parseTimestampMillis(o, "started_at"),
            endsAt = parseTimestampMillis(o, "ends_at"),
            topic = if (o.isNull("topic")) null else o.optString("topic", null),
            remember = o.optBoolean("remember", false),
            status = o.optString("status", "active"),
            interruptReason = if (o.isNull("interrupt_reason")) null else o.optString("interrupt_reason", null),
            progress = computeProgress(
                startedAt = parseTimestampMillis(o, "started_at"),
                endsAt = parseTimestampMillis(o, "ends_at"),
            ),
            createdAt = parseTimestampMillis(o, "created_at"),
            updatedAt = if (o.has("updated_at") && !o.isNull("updated_at")) {
                // A missing or null updated_at falls back to created_at.
                parseTimestampMillis(o, "updated_at")
            } else {
                parseTimestampMillis(o, "created_at")
            },
        )

        fun fromJsonString(s: String): ActiveAction = fromJson(JSONObject(s))

        private fun computeProgress(
            startedAt: Long,
            endsAt: Long,
            now: Long = System.currentTimeMillis(),
        ): Float {
            val duration = endsAt - startedAt
            // A zero or inverted span counts as already complete.
            if (duration <= 0L) return 1f
            val elapsed = now - startedAt
            // For start 1000, end 5000 and now 2000, this gives 1000/4000 = 0.25. Times before the
            // start clamp to 0, and times after the end clamp to 1.
            return (elapsed.toDouble() / duration.toDouble()).coerceIn(0.0, 1.0).toFloat()
        }

        /** Parse ISO-8601 → epoch milliseconds. */
        private fun parseIsoToMillis(s: String): Long = TimestampParser.parse(s)

        /**
         * Extract an instant from a JSON timestamp field that can be either an
         * epoch-millisecond long (as written by [toJson]) or an ISO-8601 string.
         */
        private fun parseTimestampMillis(o: JSONObject, key: String): Long {
            // Long.MIN_VALUE marks a value that isn't numeric, so the field is then parsed as an
            // ISO string. A missing key passes "0" to that parser.
            val numeric = o.optLong(key, Long.MIN_VALUE)
            if (numeric != Long.MIN_VALUE) return numeric
            return parseIsoToMillis(o.optString(key, "0"))
        }
    }
}
