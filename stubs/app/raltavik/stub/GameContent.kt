// Part of the plain stand-in for Raltavik's game server (see GameServer.kt), which is not rebuilt:
// the few tables it builds its answers from (interaction catalog rows, onboarding questions,
// achievements, coop items). Used by the tests and the README's start command only.
package app.raltavik.stub

import org.json.JSONArray
import org.json.JSONObject

/** One catalog row; [fx] are the stat deltas an interaction of this wire applies. */
internal class Row(
    val wire: String, val emoji: String, val surface: String,
    energy: Int, bond: Int, curiosity: Int, calm: Int, hygiene: Int,
    val sfx: String = wire.uppercase(), val cooldownS: Int = 0, val sensor: String? = null,
    val permission: String? = null, val durationMin: Int? = null,
) {
    val fx: Map<String, Double> = mapOf(
        "energy" to energy, "bond" to bond, "curiosity" to curiosity, "calm" to calm, "hygiene" to hygiene,
    ).filterValues { it != 0 }.mapValues { it.value.toDouble() }
}

private const val MIC = "android.permission.RECORD_AUDIO"

internal val ROWS = listOf(
    Row("feed", "🍎", "grid", 15, 2, 0, 2, -2, cooldownS = 20),
    Row("play", "🧶", "grid", -10, 5, 3, -2, -3),
    Row("talk", "💬", "grid", -1, 4, 2, 1, 0),
    Row("rest", "🌙", "grid", 20, 0, -2, 5, 0),
    Row("sing", "🎵", "grid", -2, 4, 1, 4, 0),
    Row("sunlight", "☀️", "grid", 8, 1, 1, 3, 0),
    Row("soothe", "🫶", "grid", 0, 3, 0, 8, 0),
    Row("praise", "⭐", "grid", 0, 5, 0, 2, 0),
    Row("explore", "🧭", "grid", -8, 1, 10, -1, -4),
    Row("wake", "⏰", "grid", 2, 0, 1, -4, 0),
    Row("observe", "🔭", "grid", 0, 1, 6, 2, 0, sfx = "EXPLORE"),
    Row("gift", "🎁", "grid", 0, 6, 3, 0, 0, cooldownS = 60),
    Row("dance", "💃", "grid", -8, 4, 1, 1, -1, sfx = "PLAY"),
    Row("clean", "🫧", "grid", -1, 1, 0, 2, 25, sfx = "CARESS", cooldownS = 10),
    Row("annoy", "😝", "gesture", 0, -6, 1, -8, 0),
    Row("study", "📚", "grid", -6, 2, 8, 1, 0, sfx = "STUDY_START", durationMin = 25),
    Row("caress", "🤲", "gesture", 0, 4, 0, 5, 0),
    Row("tickle", "🪶", "gesture", -2, 4, 0, -2, 0),
    Row("clap", "👏", "sensor", 0, 1, 3, -1, 0, sfx = "TALK", sensor = "mic_clap", permission = MIC),
    Row("blow", "🌬️", "sensor", 0, 1, 1, 2, 0, sfx = "TALK", sensor = "mic_blow", permission = MIC),
    Row("hum", "🎶", "sensor", 0, 2, 0, 4, 0, sfx = "SING", sensor = "mic_hum", permission = MIC),
    Row("rock", "🛶", "sensor", 2, 2, 0, 5, 0, sfx = "SOOTHE", sensor = "accel_rock"),
    Row("walk", "👣", "sensor", -3, 1, 4, 0, 0, sfx = "EXPLORE", sensor = "pedometer",
        permission = "android.permission.ACTIVITY_RECOGNITION"),
    Row("shine", "🔦", "sensor", 2, 0, 4, 0, 0, sfx = "SUNLIGHT", sensor = "torch"),
)

/** What a completed timed action of a wire gives on top (the catalog's on_complete_rewards). */
internal val COMPLETE_REWARDS = mapOf("curiosity" to 10.0, "bond" to 3.0)

/** The catalog in the schema domain/InteractionCatalog parses; version is a hash of the rows. */
internal fun catalogJson(): JSONObject {
    val arr = JSONArray()
    for (r in ROWS) arr.put(
        JSONObject().put("wire", r.wire).put("label_key", "act_${r.wire}").put("emoji", r.emoji)
            .put("surface", r.surface).put("cooldown_ms", r.cooldownS * 1000L)
            .put("effects", JSONObject(r.fx)).put("sfx", r.sfx).put("motion", "NOD")
            .put("sensor", r.sensor ?: JSONObject.NULL).put("requires_permission", r.permission ?: JSONObject.NULL)
            .put("duration_ms", r.durationMin?.let { it * 60_000L } ?: JSONObject.NULL)
            .put("duration_compatible", r.durationMin != null)
            .put("on_complete_rewards", if (r.durationMin != null) JSONObject(COMPLETE_REWARDS) else JSONObject.NULL),
    )
    return JSONObject().put("version", "stub-" + Integer.toHexString(arr.toString().hashCode())).put("interactions", arr)
}

/** Onboarding: one question per personality axis; option "a" leans low, "b" high. */
internal val QUESTIONS = listOf(
    Triple("curious", "Something new appears. Your companion…", listOf("🐢" to "waits and watches", "🔍" to "rushes to sniff it")),
    Triple("calm", "A storm outside. Your companion…", listOf("⚡" to "bounces around", "🛌" to "naps through it")),
    Triple("social", "Guests arrive. Your companion…", listOf("🙈" to "hides under the bed", "🎉" to "greets everyone")),
    Triple("active", "A free afternoon. Your companion…", listOf("📖" to "curls up somewhere", "🏃" to "runs laps")),
    Triple("bold", "A tall shelf. Your companion…", listOf("🪜" to "looks for a way around", "🧗" to "climbs straight up")),
)

internal val SYLLABLES = listOf("ka", "li", "mo", "ra", "vi", "nu", "te", "so", "ya", "zo", "pi", "lu")

/** Achievement id, emoji, title, target; progress comes from [GameServer]'s counters. */
internal val ACHIEVEMENTS = listOf(
    Triple("know_your_raltavik", "🐣", "First steps") to 1,
    Triple("chatterbox", "💬", "Chatterbox") to 10,
    Triple("gamer", "🎮", "Gamer") to 5,
    Triple("high_score", "🏆", "High score") to 1,
    Triple("collector", "🗝️", "Collector") to 5,
    Triple("clean_freak", "🫧", "Clean freak") to 10,
    Triple("sleepyhead", "😴", "Sleepyhead") to 5,
    Triple("night_owl", "🦉", "Night owl") to 5,
    Triple("bestie", "💞", "Bestie") to 90,
    Triple("jack_of_all", "🃏", "Jack of all trades") to 10,
    Triple("metamorphosis", "🦋", "Metamorphosis") to 1,
    Triple("week_one", "📅", "Week one") to 7,
    Triple("month_old", "🎂", "A month together") to 30,
    Triple("streak_3", "🔥", "3-day streak") to 3,
    Triple("streak_7", "🔥", "7-day streak") to 7,
    Triple("streak_30", "🔥", "30-day streak") to 30,
)

internal val MINIGAMES = listOf("hide_seek", "rhythm_echo", "catch_light", "mirror_move", "sky_trace", "quick_tap")
internal val GIFTS = listOf("acorn", "dry_leaf", "feather", "marble", "pebble", "pinecone", "shell", "twig_star")
internal val INGREDIENTS = listOf("moonberry", "starleaf", "dewdrop", "ember_salt", "cloud_honey")
internal val RUNES = listOf("sun", "moon", "star", "leaf", "wave")

/** Playdate code alphabet and length, as domain/PlaydateGlyph encodes them. */
internal const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
internal const val CODE_LEN = 4
