package app.raltavik.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Playdate log and guardrails — cooldown, session limit, and an opt-in toggle —
 * that keep a pair from being able to farm each other in a loop.
 *
 * State lives in Prefs:
 *   playdateEventsJson     JSON array of {ts, other_form, gift_received}
 *   playdateEnabled        Boolean, must be on for playdates
 *   playdateLastMs         Long unix-ms of the most recent playdate
 *   playdateSessionCount   Int, playdates this session; reset after long idle
 */
class PlaydateStore(private val prefs: Prefs) {

    companion object {
        const val COOLDOWN_MS = 5_000L
        const val MAX_PER_SESSION = 20
        /**
         * 15 minutes is 900,000 ms.
         */
        const val SESSION_RESET_MS = 15 * 60_000L

        // Cap the log; we keep the most recent 100 events.
        private const val KEEP = 100
    }

    enum class Reason { DISABLED, COOLDOWN, SESSION_LIMIT }

    /** Returns the reason a new playdate would be blocked, else null. */
    fun blockedReason(nowMs: Long = System.currentTimeMillis()): Reason? {
        if (!prefs.playdateEnabled) return Reason.DISABLED
        val last = nowMs - prefs.playdateLastMs
        // Long idle resets the session counter.
        if (prefs.playdateLastMs > 0 && last >= SESSION_RESET_MS) {
            prefs.playdateSessionCount = 0
        }
        if (prefs.playdateLastMs > 0 && last < COOLDOWN_MS) return Reason.COOLDOWN
        if (prefs.playdateSessionCount >= MAX_PER_SESSION) return Reason.SESSION_LIMIT
        return null
    }

    /** Append an event to the log and bump cooldown + session counter. */
    fun record(otherForm: String, giftReceived: String?, nowMs: Long = System.currentTimeMillis()) {
        // An unreadable log is replaced by an empty one, dropping earlier entries.
        val arr = try { JSONArray(prefs.playdateEventsJson) } catch (_: Throwable) { JSONArray() }
        val obj = JSONObject().apply {
            put("ts", nowMs)
            put("other_form", otherForm)
            // A null gift is stored as an empty string; events() maps it back to null.
            put("gift_received", giftReceived ?: "")
        }
        arr.put(obj)
        // Trim oldest so we don't drift unbounded.
        val trimmed = JSONArray()
        // With 101 entries, start is 1 and the last 100 are kept.
        val start = (arr.length() - KEEP).coerceAtLeast(0)
        for (i in start until arr.length()) trimmed.put(arr.get(i))
        prefs.playdateEventsJson = trimmed.toString()
        prefs.playdateLastMs = nowMs
        prefs.playdateSessionCount = prefs.playdateSessionCount + 1
    }

    /** Most recent first. */
    fun events(): List<Event> = try {
        with(JSONArray(prefs.playdateEventsJson)) {
            (0 until length()).map { i ->
                val o = getJSONObject(i)
                Event(
                    ts = o.optLong("ts"),
                    otherForm = o.optString("other_form", "?"),
                    giftReceived = o.optString("gift_received", null).takeIf { it?.isNotEmpty() == true },
                )
            }.sortedByDescending { it.ts }
        }
    } catch (_: Throwable) { emptyList() }

    /**
     * Only the log is cleared; cooldown and session count are left as they are.
     */
    fun clear() { prefs.playdateEventsJson = "[]" }

    data class Event(
        val ts: Long,
        val otherForm: String,
        val giftReceived: String?,
    )
}
