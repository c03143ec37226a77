// Part of the plain stand-in for Raltavik's game server (see GameServer.kt), which is not rebuilt:
// the tables it builds its answers from (the app's bundled interaction catalog, onboarding
// questions, achievements, coop items). Used by the tests and the README's start command only.
package app.raltavik.stub

import java.io.File
import org.json.JSONObject

/** The app's bundled res/raw/interaction_catalog.json, read from the repo root (the working directory of runs and tests). */
private val BUNDLED = JSONObject(File("res/raw/interaction_catalog.json").readText())

/** The catalog served: the bundled entries under a version of the stand-in's own (a hash of them). */
internal fun catalogJson(): JSONObject {
    val arr = BUNDLED.getJSONArray("interactions")
    return JSONObject().put("version", "stub-" + Integer.toHexString(arr.toString().hashCode())).put("interactions", arr)
}

/** The catalog entry of [wire], or null. */
internal fun catalogRow(wire: String): JSONObject? = BUNDLED.getJSONArray("interactions").let { a ->
    (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("wire") == wire }
}

/** The non-zero stat deltas of a catalog "effects" or "on_complete_rewards" object. */
internal fun deltas(o: JSONObject?): Map<String, Double> =
    o?.keys()?.asSequence()?.associateWith { o.getDouble(it) }?.filterValues { it != 0.0 } ?: emptyMap()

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
