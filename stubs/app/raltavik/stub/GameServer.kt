// A plain stand-in for Raltavik's game server, which is not rebuilt. It exists for the tests and the
// README's start command: an okhttp MockWebServer on 127.0.0.1 (random port) that answers every
// endpoint data/ApiClient calls under /v1, with the JSON shapes its parsers read, computed from the
// requests and from in-memory state (accounts, creatures, moments, actions, keepsakes, playdates,
// co-op sessions, minigame runs). Nothing is persisted; nothing is e-mailed (activation tokens are
// printed and readable through activationToken()).
package app.raltavik.stub

import java.net.InetAddress
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlin.math.roundToInt
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class GameServer {
    private val server = MockWebServer()

    /** http://127.0.0.1:PORT, no trailing slash. */
    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    /** What GET /v1/app/latest reports (the app's build is 108); raise it to offer an update. */
    @Volatile var latestVersionCode = 108

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@GameServer) {
                try {
                    route(Req(request))
                } catch (e: Exception) {
                    reply(500, JSONObject().put("detail", e.toString()))
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun shutdown() = server.shutdown()

    /** The activation token last "e-mailed" to [email] by POST /v1/accounts/register. */
    @Synchronized fun activationToken(email: String): String? =
        activations.entries.lastOrNull { it.value.first == email }?.key

    // ---- state -----------------------------------------------------------

    private class Req(r: RecordedRequest) {
        val method = r.method ?: "GET"
        val url = r.requestUrl!!
        val body: JSONObject = r.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ")
        val ifNoneMatch = r.getHeader("If-None-Match")
        fun q(name: String) = url.queryParameter(name)
    }

    private class Account(var deviceId: String, var email: String?) {
        val creatures = mutableListOf<String>()
    }

    private class Run(val id: String, val creature: String, val game: String, val score: Int) {
        var initials: String? = null
    }

    private class Coop(val id: String, val game: String, val host: String, val visitor: String, val started: Long) {
        var status = "playing"
        var step = 0
        val scores = mutableMapOf("host" to 0, "visitor" to 0)
        val data = JSONObject()
        var updated = started
    }

    private val sessions = HashMap<String, Account>()           // token → account
    private val devices = HashMap<String, Account>()            // device_id → account
    private val activations = LinkedHashMap<String, Pair<String, String>>() // token → (email, device)
    private val creatures = HashMap<String, Creature>()
    private val codes = HashMap<String, Pair<String, Long>>()   // playdate code → (creature, expiry)
    private val coops = LinkedHashMap<String, Coop>()
    private val runs = mutableListOf<Run>()
    private var seq = 0

    private fun nextId(prefix: String) = "$prefix-${++seq}"
    private fun now() = System.currentTimeMillis()
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

    private inner class Creature(
        val id: String, val name: String, val form: String, val seed: Map<String, Double>,
        val owner: Account, val humanName: String?,
    ) {
        val born = now()
        val stats = linkedMapOf(
            "energy" to 55 + 30 * ax("active"), "bond" to 15 + 20 * ax("social"),
            "curiosity" to 45 + 35 * ax("curious"), "calm" to 45 + 35 * ax("calm"), "hygiene" to 82.0,
        )
        var sleeping = false
        var settled = false
        var settledNow = false
        var sceneId = "sanctuary_room"
        val unlockedScenes = mutableSetOf<String>()
        var genome: JSONObject? = null
        var genomeVersion = 0
        var tzMin = 0
        var lastTouch = born
        var lastWire = ""
        var repeatRun = 0
        val counts = HashMap<String, Int>()
        var interactions = 0
        var nightCount = 0
        var bedtimeStreak = 0
        val rituals = mutableSetOf<String>()
        val activeDays = sortedSetOf<Long>()
        val moments = mutableListOf<JSONObject>()
        var momentSeq = 0
        var lastChatAt = 0L
        var chats = 0
        var action: JSONObject? = null
        val artifacts = mutableListOf<JSONObject>()   // newest first
        val memories = mutableListOf<JSONObject>()    // newest first
        val reflections = sortedMapOf<String, String>()
        val moodByDay = sortedMapOf<String, String>()
        val threads = mutableListOf<String>()
        val themes = linkedSetOf<String>()
        val encounters = mutableListOf<JSONObject>()  // newest first
        var recentVisitor: JSONObject? = null
        var highScores = 0

        fun ax(axis: String) = seed[axis] ?: 0.5
        fun stat(k: String) = stats.getValue(k)
        fun minutes() = Math.floorDiv(now(), 60_000L) + tzMin
        fun hour() = Math.floorMod(minutes(), 1440L) / 60.0
        fun day() = LocalDate.ofEpochDay(Math.floorDiv(minutes(), 1440L)).toString()
        fun isNight() = hour() < 6 || hour() >= 21
        fun ageDays() = (now() - born) / 86_400_000.0

        /** The day's mood as the journal records it: good, meh, bad, tired or anxious. */
        fun dayMood() = when (mood()) {
            "happy", "content", "curious" -> "good"
            "asleep", "sleepy" -> "tired"
            "agitated" -> "anxious"
            "bored" -> "meh"
            else -> "bad"
        }

        fun mood() = when {
            sleeping -> "asleep"
            stat("hygiene") < 30 -> "grubby"
            stat("energy") < 25 -> "sleepy"
            stat("calm") < 25 -> "agitated"
            stat("bond") < 10 -> "apathetic"
            now() - lastTouch > 6 * 3_600_000L -> "bored"
            stat("bond") > 60 && stat("energy") > 50 -> "happy"
            stat("curiosity") > 70 -> "curious"
            else -> "content"
        }

        fun streak(): Int {
            val today = Math.floorDiv(minutes(), 1440L)
            var d = if (today in activeDays) today else today - 1
            var n = 0
            while (d in activeDays) { n++; d-- }
            return n
        }

        /** Adds [fx] × [factor] to the stats (kept in 0..100); returns what was really applied. */
        fun apply(fx: Map<String, Double>, factor: Double = 1.0): MutableMap<String, Double> {
            val applied = mutableMapOf<String, Double>()
            for ((k, v) in fx) {
                val old = stats[k] ?: continue
                stats[k] = (old + v * factor).coerceIn(0.0, 100.0)
                applied[k] = stats.getValue(k) - old
            }
            return applied
        }

        fun json(): JSONObject {
            val pending = mutableListOf<String>()
            if (hour() in 5.0..11.0 && "${day()}:morning" !in rituals) pending += "morning"
            if ((hour() >= 20 || hour() < 2) && "${day()}:bedtime" !in rituals) pending += "bedtime"
            // Bedtime is near in the hour before night (21:00) while it is still pending.
            val anticipated = pending.filter { it == "bedtime" && !isNight() }
            return JSONObject().put("id", id).put("name", name)
                .apply { stats.forEach { (k, v) -> put(k, v) } }
                .put("condition", stats.values.average())
                .put("personality", JSONObject(seed))
                .put("dominant_form", form).put("settled", settled)
                .put("settled_form", if (settled) form else JSONObject.NULL)
                .put("sleeping", sleeping).put("mood", mood())
                .put("time_of_day", hour()).put("is_night", isNight()).put("age_days", ageDays())
                .put("today", JSONObject().put("pending_rituals", JSONArray(pending)).put("anticipated_rituals", JSONArray(anticipated))
                    .put("needs_nightlight", isNight() && stat("calm") < 50))
                .put("rituals", JSONObject().put("bedtime", JSONObject().put("streak", bedtimeStreak)))
                .put("scene_id", sceneId).put("unlocked_scenes", JSONArray(unlockedScenes.toList()))
                .put("genome", genome ?: JSONObject.NULL).put("genome_version", genomeVersion)
        }

        /** The creature as a playdate friend sees it. */
        fun friend(): JSONObject = JSONObject().put("name", name).put("form", form)
            .apply { stats.forEach { (k, v) -> put(k, v) } }
            .put("mood", mood()).put("sleeping", sleeping).put("age_days", ageDays()).put("scene_id", sceneId)
            .put("interest", JSONObject().put("en", topInterest()).put("es", topInterest()).put("pt-BR", topInterest()))
            .put("favorite_thing", counts.maxByOrNull { it.value }?.key ?: "")

        fun topInterest() = themes.lastOrNull() ?: seed.maxByOrNull { it.value }?.key ?: "naps"
    }

    // ---- routing ---------------------------------------------------------

    private fun reply(code: Int, o: JSONObject? = null) = MockResponse().setResponseCode(code).apply {
        if (o != null) setHeader("Content-Type", "application/json").setBody(o.toString())
    }
    private fun ok(o: JSONObject) = reply(200, o)
    private fun err(code: Int, reason: String) = reply(code, JSONObject().put("detail", reason))

    private fun route(r: Req): MockResponse {
        val s = r.url.pathSegments
        if (s.firstOrNull() != "v1") return err(404, "not_found")
        val path = "${r.method} " + s.drop(1).joinToString("/")
        when (path) {
            "POST accounts" -> return createAccount(r.body)
            "POST accounts/register" -> return register(r.body)
            "POST accounts/activate" -> return activate(r.body)
            "GET catalog/interactions" -> return catalog(r)
            "GET app/latest" -> return ok(JSONObject().put("version_code", latestVersionCode)
                .put("version_name", "0.1.${latestVersionCode - 1}")
                .put("apk_url", "$baseUrl/apk/raltavik-$latestVersionCode.apk")
                .put("notes", "Build $latestVersionCode").put("mandatory_below", 0))
        }
        val acc = r.token?.let { sessions[it] } ?: return err(401, "unknown_token")
        when (path) {
            "POST accounts/me/email" -> { acc.email = r.body.optString("email"); return ok(JSONObject()) }
            "POST accounts/logout" -> { sessions.remove(r.token); return ok(JSONObject()) }
            "DELETE accounts/me" -> return deleteAccount(acc)
            "GET onboarding/questions" -> return ok(questions())
            "POST onboarding/names" -> return ok(names(r.body))
            "POST onboarding/intro" -> return ok(intro(r.body))
            "POST creatures" -> return ok(createCreature(acc, r.body).json())
        }
        if (s.size < 3 || s[1] != "creatures") return err(404, "not_found")
        val c = creatures[s[2]] ?: return err(404, "no_creature")
        // The id after moments/, reflections/, artifacts/ and coop/ becomes "*" and is passed as arg.
        var arg = ""
        val rest = s.drop(3).mapIndexed { i, seg ->
            val prev = if (i > 0) s[i + 2] else ""
            val wild = prev == "moments" || prev == "reflections" ||
                (prev == "artifacts" && seg != "unseen") || (prev == "coop" && seg != "start" && seg != "active")
            if (wild) { arg = seg; "*" } else seg
        }.joinToString("/")
        return creatureRoute(r, c, "${r.method} $rest", arg)
    }

    private fun creatureRoute(r: Req, c: Creature, path: String, arg: String): MockResponse = when (path) {
        "GET " -> ok(c.json())
        "POST genome/generate" -> generateGenome(c, r.body.optString("description"))
        "POST interactions" -> interact(c, r.body)
        "GET moments" -> ok(JSONObject().put("moments", JSONArray(momentsOf(c))))
        "POST moments/*/seen" -> ackMoment(c, arg)
        "POST moments/*/choose" -> choose(c, arg, r.body.optString("choice_id"))
        "POST say" -> ok(JSONObject().put("moment", sayMoment(c)))
        "POST chat/accept" -> acceptChat(c, r.body.optString("moment_id"))
        "POST chat" -> chat(c, r.body.optString("text"))
        "GET achievements" -> ok(JSONObject().put("achievements", achievements(c)).put("streak_days", c.streak()))
        "POST sync" -> sync(c, r.body)
        "POST actions", "POST actions/start" -> startAction(c, r.body)
        "GET actions/active" -> c.action?.let { ok(JSONObject().put("action", it)) } ?: reply(204)
        "POST actions/complete" -> completeAction(c)
        "POST actions/interrupt" -> interruptAction(c, r.body.optString("reason", "user_cancel"))
        "GET artifacts" -> artifactsPage(c, r.q("limit")?.toIntOrNull() ?: 30, r.q("cursor")?.toIntOrNull() ?: 0)
        "GET artifacts/unseen" -> ok(JSONObject().put("artifacts", JSONArray(c.artifacts.filter { !it.optBoolean("seen") })))
        "POST artifacts/*/seen" -> artifactSet(c, arg, "seen", true)
        "POST artifacts/*/favorite" -> artifactSet(c, arg, "favorite", r.body.optBoolean("favorite"))
        "POST playdate/broadcast" -> broadcast(c)
        "POST playdate/redeem" -> redeem(c, r.body.optString("code").uppercase(), r.body.optString("scene_id"))
        "GET playdate/log" ->
            ok(JSONObject().put("encounters", JSONArray(c.encounters.take(r.q("limit")?.toIntOrNull() ?: 50))))
        "POST playdate/coop/start" -> coopStart(c, r.body.optString("friend_id"), r.body.optString("game_type"))
        "GET playdate/coop/active" ->
            coops.values.lastOrNull { c.id in listOf(it.host, it.visitor) && status(it) == "playing" }
                ?.let { ok(coopJson(it, c)) } ?: reply(204)
        "GET playdate/coop/*" -> coops[arg]?.let { ok(coopJson(it, c)) } ?: err(404, "no_session")
        "POST playdate/coop/*/action" -> coops[arg]?.let { coopAction(it, c, r.body) } ?: err(404, "no_session")
        "GET memories" -> memoriesPage(c, r.q("limit")?.toIntOrNull() ?: 50, r.q("offset")?.toIntOrNull() ?: 0)
        "GET memory" -> ok(relational(c))
        "DELETE memory/reflections/*" -> {
            c.reflections.remove(arg); c.moodByDay.remove(arg)
            ok(JSONObject().put("memory", relational(c)))
        }
        "DELETE memory" -> {
            c.reflections.clear(); c.moodByDay.clear(); c.threads.clear(); c.themes.clear()
            ok(JSONObject().put("memory", relational(c)))
        }
        "POST minigames/start" -> minigameStart(c, r.body.optString("game"))
        "POST minigames/finish" -> minigameFinish(c, r.body)
        "POST minigames/score" -> minigameScore(c, r.body)
        "GET minigames/leaderboard" -> ok(JSONObject().put("scores", board(c, r.q("game") ?: "")))
        else -> err(404, "not_found")
    }

    // ---- accounts ----------------------------------------------------------

    private fun session(acc: Account): JSONObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = acc
        return JSONObject().put("token", token).put("creature_ids", JSONArray(acc.creatures))
            .put("email", acc.email ?: JSONObject.NULL)
    }

    /** 409 when the device already holds an account (the app then rotates its device_id). */
    private fun createAccount(b: JSONObject): MockResponse {
        val device = b.optString("device_id")
        if (device in devices) return err(409, "device_taken")
        return ok(session(Account(device, null).also { devices[device] = it }))
    }

    private fun register(b: JSONObject): MockResponse {
        val token = UUID.randomUUID().toString()
        activations[token] = b.optString("email") to b.optString("device_id")
        println("GameServer: activation link for ${b.optString("email")}: ?token=$token")
        return ok(JSONObject().put("status", "pending"))
    }

    /** The e-mail's account, made on first activation, gets a new session; the token is spent. */
    private fun activate(b: JSONObject): MockResponse {
        val (email, device) = activations.remove(b.optString("token")) ?: return err(404, "unknown_activation")
        val acc = sessions.values.firstOrNull { it.email == email }
            ?: devices.values.firstOrNull { it.email == email }
            ?: Account(b.optString("device_id", device), email)
        devices[b.optString("device_id", device)] = acc
        return ok(session(acc))
    }

    private fun deleteAccount(acc: Account): MockResponse {
        sessions.values.removeAll { it === acc }
        devices.values.removeAll { it === acc }
        acc.creatures.forEach { creatures.remove(it) }
        return ok(JSONObject())
    }

    // ---- onboarding --------------------------------------------------------

    private fun questions() = JSONObject().put("questions", JSONArray(QUESTIONS.map { (axis, text, opts) ->
        JSONObject().put("id", "q_$axis").put("text", text).put("options", JSONArray(opts.mapIndexed { i, (emoji, t) ->
            JSONObject().put("id", if (i == 0) "a" else "b").put("emoji", emoji).put("text", t)
        }))
    }))

    /** Tone vector from the answers ("a" 0.25, "b" 0.75, none 0.5); names built from them. */
    private fun names(b: JSONObject): JSONObject {
        val answers = b.optJSONObject("answers") ?: JSONObject()
        val tone = QUESTIONS.map { (axis) ->
            when (answers.optString("q_$axis")) { "a" -> 0.25; "b" -> 0.75; else -> 0.5 }
        }
        val h = answers.toString().hashCode()
        val names = (0 until 3).map { n ->
            (0..(n % 2 + 1)).joinToString("") { SYLLABLES[Math.floorMod(h / (n * 7 + it * 3 + 1), SYLLABLES.size)] }
                .replaceFirstChar { it.uppercase() }
        }.distinct()
        val axes = QUESTIONS.map { it.first }.zip(tone).sortedByDescending { it.second }
        return JSONObject().put("names", JSONArray(names)).put("source", "bank").put("tone_vector", JSONArray(tone))
            .put("description", "A ${axes[0].first}, ${axes[1].first} little creature")
    }

    private fun intro(b: JSONObject): JSONObject {
        val tone = b.optJSONArray("tone_vector")
        val axis = QUESTIONS.indices.maxByOrNull { tone?.optDouble(it, 0.5) ?: 0.5 } ?: 0
        return JSONObject().put("text", "Hi! I'm ${b.optString("name")}, and I'm feeling ${QUESTIONS[axis].first} today.")
            .put("source", "template")
    }

    // ---- creature ------------------------------------------------------------

    private fun createCreature(acc: Account, b: JSONObject): Creature {
        val seedJson = b.optJSONObject("personality_seed") ?: JSONObject()
        val seed = seedJson.keys().asSequence().associateWith { seedJson.getDouble(it) }
        // Without a form, the strongest seed axis picks one.
        val byAxis = mapOf("curious" to "glitch_kitten", "calm" to "neon_axolotl", "social" to "prism_pony",
            "active" to "cyber_corgi", "bold" to "aura_dragon")
        val form = b.optString("form").ifBlank { byAxis[seed.maxByOrNull { it.value }?.key] ?: "aura_dragon" }
        val c = Creature(nextId("cr"), b.optString("name"), form, seed, acc,
            b.optString("human_name").ifBlank { null })
        creatures[c.id] = c
        acc.creatures += c.id
        return c
    }

    /** A palette and body shape derived from the description text. */
    private fun generateGenome(c: Creature, description: String): MockResponse {
        val h = description.hashCode()
        fun color(shift: Int) = String.format("#%06X", (h ushr shift xor (h shl 5)) and 0xFFFFFF)
        c.genome = JSONObject()
            .put("palette", JSONObject().put("body", color(0)).put("belly", color(3)).put("eye", color(7)).put("cheek", color(11)))
            .put("body", JSONObject().put("w", 0.7 + Math.floorMod(h, 70) / 100.0).put("h", 0.7 + Math.floorMod(h / 70, 70) / 100.0))
        c.genomeVersion++
        return ok(JSONObject().put("creature", c.json()))
    }

    /** Applies one interaction of [wire]; returns the outcome fields of the response. */
    private fun applyInteraction(
        c: Creature, wire: String, performance: Double?, turns: Int?, ritual: String?, overwhelm: Boolean,
    ): JSONObject {
        val fx = catalogRow(wire)?.let { deltas(it.optJSONObject("effects")) } ?: mapOf("bond" to 2.0, "energy" to -2.0)
        c.lastTouch = now()
        c.activeDays += Math.floorDiv(c.minutes(), 1440L)
        if (c.stat("energy") < 10 && (fx["energy"] ?: 0.0) < 0) {
            return JSONObject().put("outcome", "refused").put("refused", true)
                .put("reaction_key", "refuse_tired").put("suggest", "rest")
        }
        c.repeatRun = if (wire == c.lastWire) c.repeatRun + 1 else 1
        c.lastWire = wire
        val diminished = c.repeatRun > 3
        val factor = (performance?.let { 0.5 + it } ?: 1.0) * (1 + 0.1 * (turns ?: 0)) * (if (diminished) 0.5 else 1.0)
        val applied = c.apply(fx, factor)
        if (overwhelm) c.apply(mapOf("calm" to -5.0)).forEach { (k, v) -> applied[k] = (applied[k] ?: 0.0) + v }
        c.sleeping = wire == "rest"
        if (ritual != null) c.rituals += "${c.day()}:$ritual"
        if (ritual == "bedtime") c.bedtimeStreak++
        c.counts[wire] = (c.counts[wire] ?: 0) + 1
        c.interactions++
        if (c.isNight()) c.nightCount++
        c.moodByDay[c.day()] = c.dayMood()
        if (!c.settled && c.interactions >= 12) { c.settled = true; c.settledNow = true }
        return JSONObject().put("outcome", if (diminished) "diminished" else "applied")
            .put("reaction_key", if (diminished) "bored_repeat" else "normal")
            .put("effects_applied", JSONObject(applied))
            .put("message", ritual?.let {
                "${c.name} is learning our $it routine: ${c.rituals.count { r -> r.endsWith(":$it") }} day(s) so far."
            } ?: JSONObject.NULL)
    }

    /** settled_now is true once, in the answer that follows the creature settling. */
    private fun takeSettled(c: Creature) = c.settledNow.also { c.settledNow = false }

    private fun interact(c: Creature, b: JSONObject): MockResponse {
        val out = applyInteraction(c, b.optString("type"),
            if (b.has("performance")) b.optDouble("performance") else null,
            if (b.has("turns_completed")) b.optInt("turns_completed") else null,
            b.optString("ritual").ifBlank { null }, b.optBoolean("overwhelm"))
        return ok(out.put("creature", c.json()).put("settled_now", takeSettled(c)))
    }

    private fun sync(c: Creature, b: JSONObject): MockResponse {
        val pending = b.optJSONArray("pending") ?: JSONArray()
        for (i in 0 until pending.length()) pending.getJSONObject(i).let { p ->
            applyInteraction(c, p.optString("type"), if (p.has("performance")) p.optDouble("performance") else null,
                null, null, false)
        }
        c.tzMin = b.optInt("tz_offset_minutes", c.tzMin)
        c.sceneId = b.optString("scene_id", c.sceneId)
        b.optJSONArray("unlocked_scenes")?.let { a -> (0 until a.length()).forEach { c.unlockedScenes += a.getString(it) } }
        return ok(JSONObject().put("creature", c.json()).put("settled_now", takeSettled(c)))
    }

    // ---- moments and chat ----------------------------------------------------

    private val needs = mapOf("energy" to "rest", "bond" to "caress", "curiosity" to "explore",
        "calm" to "soothe", "hygiene" to "clean")

    private fun lowest(c: Creature) = c.stats.minByOrNull { it.value }!!.key

    /** When none is pending, a new moment is made: in turn a question, a minigame or a chat invite. */
    private fun momentsOf(c: Creature): List<JSONObject> {
        if (c.moments.isEmpty()) {
            val m = JSONObject().put("id", nextId("m")).put("ack_bond", 1.0)
            when (c.momentSeq++ % 3) {
                0 -> {
                    val stat = lowest(c)
                    m.put("kind", "question").put("text", "${c.name} wonders: could we do something about my $stat?")
                        .put("choices", JSONArray().put(choice("a", "Yes, let's ${needs[stat]}")).put(choice("b", "Not now")))
                }
                1 -> {
                    val game = MINIGAMES[c.momentSeq % MINIGAMES.size]
                    m.put("kind", "minigame").put("text", "${c.name} wants to play ${game.replace('_', ' ')}!")
                        .put("choices", JSONArray().put(choice("a", "Play")).put(choice("decline", "Not now")))
                        .put("minigame", JSONObject().put("game", game).put("difficulty", difficulty(c, game)).put("duration_s", 45))
                }
                else -> m.put("kind", "chat_invite").put("free_text", true)
                    .put("text", "${c.name} wants to chat. How was your day${c.humanName?.let { ", $it" } ?: ""}?")
            }
            c.moments += m
        }
        return c.moments
    }

    private fun choice(id: String, text: String) = JSONObject().put("id", id).put("text", text)

    private fun ackMoment(c: Creature, mid: String): MockResponse {
        c.moments.firstOrNull { it.getString("id") == mid }?.let { c.moments.remove(it); c.apply(mapOf("bond" to it.optDouble("ack_bond"))) }
        return ok(JSONObject().put("creature", c.json()))
    }

    /** "a" on a question does what the question asked; "decline" gets no reply. */
    private fun choose(c: Creature, mid: String, choiceId: String): MockResponse {
        val m = c.moments.firstOrNull { it.getString("id") == mid } ?: return err(404, "no_moment")
        c.moments.remove(m)
        val reply = when {
            choiceId == "decline" -> null
            m.optString("kind") == "minigame" -> null
            choiceId == "a" -> {
                val wire = needs.getValue(lowest(c))
                applyInteraction(c, wire, null, null, null, false)
                "${c.name} feels better after the $wire."
            }
            else -> "${c.name} says: maybe later, then."
        }
        return ok(JSONObject().put("creature", c.json()).put("reply", reply ?: JSONObject.NULL))
    }

    private fun sayMoment(c: Creature): JSONObject = JSONObject().put("id", nextId("m")).put("kind", "say")
        .put("text", "${c.name} says: I'm ${c.mood()}, and I could use some ${needs[lowest(c)]}.")

    private fun chatMoment(c: Creature, text: String) =
        JSONObject().put("id", nextId("m")).put("kind", "chat").put("text", text).put("free_text", true)

    /** The reply to the invite comes back as the new chat moment (follow_up) too. */
    private fun acceptChat(c: Creature, mid: String): MockResponse {
        c.moments.removeAll { it.getString("id") == mid }
        val reply = "${c.name} listens${c.humanName?.let { ", $it" } ?: ""}: I'm ${c.mood()} today. Tell me about yours!"
        val m = chatMoment(c, reply)
        c.moments += m
        return ok(JSONObject().put("creature", c.json()).put("reply", reply).put("follow_up", m))
    }

    /** 429 when the previous chat was less than 1 s ago; text with no letters is deflected. */
    private fun chat(c: Creature, text: String): MockResponse {
        val wait = c.lastChatAt + 1000 - now()
        if (wait > 0) return reply(429, JSONObject().put("detail",
            JSONObject().put("reason", "too_fast").put("retry_after_ms", wait)))
        c.lastChatAt = now()
        c.chats++
        val deflected = text.none { it.isLetter() }
        val word = text.split(Regex("\\W+")).maxByOrNull { it.length }.orEmpty()
        val answer = if (deflected) "${c.name} tilts its head. Say that with words?"
            else "${c.name} thinks about \"$word\"… tell me more about $word!"
        if (!deflected) c.apply(mapOf("bond" to 1.0))
        c.moments.removeAll { it.optString("kind") == "chat" }
        val m = chatMoment(c, answer).also { c.moments += it }
        return ok(JSONObject().put("creature", c.json()).put("moment", m).put("deflected", deflected))
    }

    // ---- achievements ----------------------------------------------------------

    private fun achievements(c: Creature) = JSONArray(ACHIEVEMENTS.map { (a, target) ->
        val (id, emoji, title) = a
        val progress = when (id) {
            "know_your_raltavik" -> c.interactions
            "chatterbox" -> c.chats
            "gamer" -> runs.count { it.creature == c.id }
            "high_score" -> c.highScores
            "collector" -> c.artifacts.size
            "clean_freak" -> c.counts["clean"] ?: 0
            "sleepyhead" -> c.counts["rest"] ?: 0
            "night_owl" -> c.nightCount
            "bestie" -> c.stat("bond").toInt()
            "jack_of_all" -> c.counts.size
            "metamorphosis" -> if (c.settled) 1 else 0
            "week_one", "month_old" -> c.ageDays().toInt()
            else -> c.streak()
        }.coerceAtMost(target)
        JSONObject().put("id", id).put("emoji", emoji).put("title", title).put("desc", "$title: $progress of $target")
            .put("earned", progress >= target).put("progress", progress).put("target", target)
    })

    // ---- timed actions -----------------------------------------------------------

    /** 409 with detail.active while another action runs. */
    private fun startAction(c: Creature, b: JSONObject): MockResponse {
        c.action?.let { return reply(409, JSONObject().put("detail", JSONObject().put("active", it))) }
        val type = b.optString("type", "study")
        val ms = catalogRow(type)?.optLong("duration_ms")?.takeIf { it > 0 } ?: 25 * 60_000L
        val t = now()
        // No topic leaves the key out, so it never reads back as the text "null".
        val a = JSONObject().put("id", b.optString("client_action_id").ifBlank { nextId("act") }).put("type", type)
            .put("topic", b.optString("topic").ifBlank { null }).put("remember", b.optBoolean("remember"))
            .put("status", "active").put("started_at", t).put("ends_at", t + ms)
            .put("created_at", t).put("updated_at", t)
        c.action = a
        return ok(JSONObject().put("action", a).put("creature", c.json()))
    }

    /** Completion gives the rewards, an artifact and, when asked to remember, a memory. */
    private fun completeAction(c: Creature): MockResponse {
        val a = c.action ?: return err(404, "no_active_action")
        c.action = null
        val t = now()
        a.put("status", "completed").put("updated_at", t)
        c.apply(deltas(catalogRow(a.getString("type"))?.optJSONObject("on_complete_rewards")))
        val topic = a.optString("topic").ifBlank { null } ?: "a quiet ${a.getString("type")}"
        val minutes = ((t - a.getLong("started_at")) / 60_000L).toInt()
        val artifact = JSONObject().put("id", nextId("art")).put("kind", "note").put("title", topic)
            .put("body", "${c.name} kept notes from our ${a.getString("type")} on $topic.")
            .put("source_action_id", a.getString("id")).put("favorite", false).put("seen", false).put("created_at", iso(t))
        c.artifacts.add(0, artifact)
        val out = JSONObject().put("action", a).put("artifact", artifact)
        if (a.optBoolean("remember")) {
            val memory = JSONObject().put("id", nextId("mem")).put("topic", topic).put("source", a.getString("type"))
                .put("reflection", "We spent $minutes minutes on $topic together.")
                .put("facts", JSONArray(listOf("You care about $topic", "It took $minutes minutes")))
                .put("theme", topic).put("duration_min", minutes).put("created_at", iso(t))
            c.memories.add(0, memory)
            c.reflections[c.day()] = "Today we worked on $topic."
            c.moodByDay[c.day()] = c.dayMood()
            c.threads += "What else is there to learn about $topic?"
            c.themes += topic
            out.put("memory", memory)
        }
        return ok(out.put("creature", c.json()))
    }

    private fun interruptAction(c: Creature, reason: String): MockResponse {
        val a = c.action ?: return err(404, "no_active_action")
        c.action = null
        a.put("status", "interrupted").put("interrupt_reason", reason).put("updated_at", now())
        c.apply(mapOf("calm" to -5.0, "bond" to -1.0))
        val line = "${c.name} sighs: we stopped ${a.optString("topic").ifBlank { "it" }} halfway."
        return ok(JSONObject().put("action", a).put("creature", c.json())
            .put("frustration_line", line).put("outcome_message", line))
    }

    // ---- artifacts and memories ------------------------------------------------------

    private fun artifactsPage(c: Creature, limit: Int, from: Int): MockResponse {
        val page = c.artifacts.drop(from).take(limit)
        val next = if (from + page.size < c.artifacts.size) (from + page.size).toString() else null
        return ok(JSONObject().put("artifacts", JSONArray(page)).put("next_cursor", next ?: JSONObject.NULL))
    }

    private fun artifactSet(c: Creature, aid: String, key: String, value: Boolean): MockResponse =
        c.artifacts.firstOrNull { it.getString("id") == aid }?.let { ok(it.put(key, value)) } ?: err(404, "no_artifact")

    private fun memoriesPage(c: Creature, limit: Int, offset: Int) = ok(JSONObject()
        .put("memories", JSONArray(c.memories.drop(offset).take(limit))).put("total", c.memories.size).put("limit", limit))

    private fun relational(c: Creature) = JSONObject()
        .put("daily_reflection", JSONArray(c.reflections.map { (d, t) -> JSONObject().put("day", d).put("text", t) }))
        .put("mood_streak", JSONObject(c.moodByDay))
        .put("open_threads", JSONArray(c.threads.map { JSONObject().put("question", it).put("status", "open") }))
        .put("themes", JSONArray(c.themes.map { JSONObject().put("label", it) }))

    // ---- playdates -----------------------------------------------------------------

    /** A live code is reused; a new one lasts 900 s. */
    private fun broadcast(c: Creature): MockResponse {
        val live = codes.entries.firstOrNull { it.value.first == c.id && it.value.second > now() }
        val code = live?.key ?: generateSequence {
            (1..CODE_LEN).map { CODE_ALPHABET.random() }.joinToString("")
        }.first { it !in codes }.also { codes[it] = c.id to now() + 900_000L }
        val expires = codes.getValue(code).second
        val coop = coops.values.lastOrNull { c.id in listOf(it.host, it.visitor) && status(it) == "playing" }
        return ok(JSONObject().put("code", code).put("expires_at", iso(expires)).put("ttl_s", ((expires - now()) / 1000).toInt())
            .put("recent_visitor", c.recentVisitor ?: JSONObject.NULL)
            .put("active_coop_session", coop?.let { coopJson(it, c) } ?: JSONObject.NULL))
    }

    /** A live code of another creature: both get the effects, a log entry; the visitor a photo. */
    private fun redeem(v: Creature, code: String, sceneId: String): MockResponse {
        val (hostId, expires) = codes[code] ?: return err(404, "unknown_code")
        val h = creatures[hostId]
        if (h == null || expires <= now()) return err(404, "expired_code")
        if (h === v) return err(409, "own_code")
        if (sceneId.isNotBlank()) v.sceneId = sceneId
        val reaction = when {
            h.sleeping -> "asleep"
            h.stat("hygiene") < 40 -> "scruffy"
            h.stat("energy") < 30 -> "tired"
            h.stat("energy") > 70 -> "playful"
            else -> "cheerful"
        }
        val gift = if (h.stat("bond") > 30) GIFTS[Math.floorMod((h.id + v.id).hashCode(), GIFTS.size)] else null
        val effects = v.apply(mapOf("bond" to 5.0, "energy" to -3.0, "curiosity" to 2.0))
        val friendEffects = h.apply(mapOf("bond" to 3.0, "energy" to -2.0))
        val unlocked = h.sceneId.takeIf { it != v.sceneId && it !in v.unlockedScenes && it != "sanctuary_room" }
        unlocked?.let { v.unlockedScenes += it }
        val t = now()
        val photo = JSONObject().put("id", nextId("art")).put("kind", "photo").put("title", "Playdate with ${h.name}")
            .put("body", "${v.name} met ${h.name}, who was $reaction.").put("favorite", false).put("seen", false)
            .put("created_at", iso(t)).put("meta", JSONObject().put("playdate", true).put("photo", true)
                .put("visitor_name", v.name).put("visitor_form", v.form).put("host_name", h.name)
                .put("host_form", h.form).put("scene_id", h.sceneId))
        v.artifacts.add(0, photo)
        fun log(c: Creature, friend: Creature) = c.encounters.add(0, JSONObject().put("id", nextId("enc"))
            .put("friend_name", friend.name).put("friend_form", friend.form).put("reaction", reaction)
            .put("gift_id", gift ?: JSONObject.NULL).put("effective", true).put("created_at", iso(t)))
        log(v, h); log(h, v)
        h.recentVisitor = v.friend()
        return ok(JSONObject().put("friend", h.friend()).put("reaction", reaction).put("gift_id", gift ?: JSONObject.NULL)
            .put("effects", JSONObject(effects)).put("friend_effects", JSONObject(friendEffects))
            .put("effective", true).put("artifact_id", photo.getString("id"))
            .put("unlocked_scene", unlocked ?: JSONObject.NULL).put("creature", v.json()))
    }

    // ---- co-op -----------------------------------------------------------------------

    /** The friend is a creature id or a playdate code (its creature); the starter is the host. */
    private fun coopStart(c: Creature, friendId: String, game: String): MockResponse {
        val visitor = creatures[friendId]?.id ?: codes[friendId.uppercase()]?.first ?: friendId
        val s = Coop(nextId("coop"), game, c.id, visitor, now())
        val n = coops.size
        when (game) {
            "magic_cauldron" -> s.data.put("current_step", 0).put("recipe_steps", JSONArray(listOf(
                "host" to INGREDIENTS[n % 5], "visitor" to INGREDIENTS[(n + 1) % 5], "host" to null,
                "host" to INGREDIENTS[(n + 2) % 5], "visitor" to null,
            ).map { (who, item) ->
                JSONObject().put("kind", if (item == null) "stir" else "ingredient").put("required_by", who)
                    .put("item", item ?: "")
            }))
            "star_bridge" -> s.data.put("current_platform", 0).put("host_selection", "").put("visitor_selection", "")
                .put("platforms", JSONArray(listOf("jump", "match", "dual", "match", "jump").mapIndexed { i, rule ->
                    JSONObject().put("rule", rule).put("symbol", RUNES[(n + i) % 5])
                        .put("host_symbol", RUNES[(n + i + 1) % 5]).put("visitor_symbol", RUNES[(n + i + 2) % 5])
                }))
            else -> s.data.put("bpm", 96).put("notes", 16).put("last_note_index", -1)
        }
        coops[s.id] = s
        return ok(coopJson(s, c))
    }

    /** A session still playing after its 10 minutes has failed. */
    private fun status(s: Coop): String {
        if (s.status == "playing" && now() > s.started + 600_000L) s.status = "failed"
        return s.status
    }

    private fun coopJson(s: Coop, me: Creature): JSONObject {
        val role = if (me.id == s.host) "host" else "visitor"
        val partner = creatures[if (role == "host") s.visitor else s.host]
        return JSONObject().put("id", s.id).put("game_type", s.game).put("status", status(s)).put("step", s.step)
            .put("score_host", s.scores["host"]).put("score_visitor", s.scores["visitor"]).put("target_score", 100)
            .put("state_data", s.data).put("my_role", role).put("partner_name", partner?.name ?: "")
            .put("partner_form", partner?.form ?: "").put("partner_id", partner?.id ?: s.visitor)
            .put("created_at", iso(s.started)).put("updated_at", iso(s.updated)).put("expires_at", iso(s.started + 600_000L))
    }

    /**
     * A right move advances the game and scores for the sender's role. Either device may make the
     * partner's move (the app's companion assistance does): a rune goes to the sender's slot, or to
     * the partner's when the sender's is taken.
     */
    private fun coopAction(s: Coop, c: Creature, b: JSONObject): MockResponse {
        if (status(s) != "playing") return ok(coopJson(s, c))
        val role = if (c.id == s.host) "host" else "visitor"
        val p = b.optJSONObject("payload") ?: JSONObject()
        val d = s.data
        fun score(points: Int) { s.scores[role] = s.scores.getValue(role) + points; s.step++ }
        when (b.optString("action")) {
            "note_hit" -> { score((p.optDouble("accuracy") * 10).roundToInt()); d.put("last_note_index", p.optInt("note_index")) }
            "finish_song" -> s.scores[role] = maxOf(s.scores.getValue(role), p.optInt("score"))
            "add_ingredient", "stir" -> {
                val steps = d.getJSONArray("recipe_steps")
                val step = steps.optJSONObject(d.getInt("current_step"))
                val right = step != null && (if (b.optString("action") == "stir") step.getString("kind") == "stir"
                    else step.getString("kind") == "ingredient" && step.getString("item") == p.optString("item"))
                if (right) {
                    score(20); d.put("current_step", d.getInt("current_step") + 1)
                    if (d.getInt("current_step") >= steps.length()) s.status = "completed"
                }
            }
            "select_rune", "jump" -> {
                val plats = d.getJSONArray("platforms")
                val plat = plats.optJSONObject(d.getInt("current_platform"))
                val symbol = p.optString("symbol")
                if (plat != null && plat.getString("rule") == "jump") {
                    if (symbol == "jump") advance(s, plats, ::score)
                } else if (plat != null) {
                    val other = if (role == "host") "visitor" else "host"
                    val slot = if (d.optString("${role}_selection").isEmpty()) role else other
                    d.put("${slot}_selection", symbol)
                    val picks = setOf(d.optString("host_selection"), d.optString("visitor_selection"))
                    if ("" !in picks) {
                        val want = if (plat.getString("rule") == "dual")
                            setOf(plat.getString("host_symbol"), plat.getString("visitor_symbol"))
                        else setOf(plat.getString("symbol"))
                        if (picks == want) advance(s, plats, ::score)
                        d.put("host_selection", "").put("visitor_selection", "")
                    }
                }
            }
        }
        if (s.game == "rhythm_duet" && s.scores.values.sum() >= 100) s.status = "completed"
        s.updated = now()
        return ok(coopJson(s, c))
    }

    private fun advance(s: Coop, plats: JSONArray, score: (Int) -> Unit) {
        score(20)
        s.data.put("current_platform", s.data.getInt("current_platform") + 1)
        if (s.data.getInt("current_platform") >= plats.length()) s.status = "completed"
    }

    // ---- minigames ---------------------------------------------------------------------

    private fun best(c: Creature, game: String) = runs.filter { it.creature == c.id && it.game == game }.maxOfOrNull { it.score } ?: 0

    private fun difficulty(c: Creature, game: String) = (0.35 + best(c, game) / 200.0).coerceAtMost(0.9)

    private fun minigameStart(c: Creature, game: String) = ok(JSONObject().put("game", game)
        .put("difficulty", difficulty(c, game)).put("duration_s", 45).put("score_to_beat", best(c, game))
        .put("personal_best", best(c, game)).put("score_ceiling", 100))

    /** The run's score is its skill × 100; the top ten of a game need initials. */
    private fun minigameFinish(c: Creature, b: JSONObject): MockResponse {
        val game = b.optString("game")
        val previous = best(c, game)
        val run = Run(nextId("run"), c.id, game, (b.optDouble("skill") * 100).roundToInt().coerceIn(0, 100))
        runs += run
        val rank = runs.filter { it.game == game }.count { it.score > run.score } + 1
        val high = run.score > previous
        if (high) c.highScores++
        c.apply(mapOf("energy" to -5.0, "bond" to 3.0, "curiosity" to if (b.optBoolean("won")) 2.0 else 0.0))
        val line = if (high) "${c.name} cheers: a new best, ${run.score}!" else "${c.name} had fun: ${run.score} points."
        return ok(JSONObject().put("run", JSONObject().put("id", run.id).put("norm_score", run.score))
            .put("is_high_score", high).put("needs_initials", rank <= 10 && run.score > 0).put("rank", rank)
            .put("leaderboard", board(c, game)).put("pet_line", line).put("previous_best", previous)
            .put("creature", c.json()))
    }

    private fun minigameScore(c: Creature, b: JSONObject): MockResponse {
        val run = runs.firstOrNull { it.id == b.optString("run_id") } ?: return err(404, "no_run")
        run.initials = b.optString("initials").take(4)
        val rank = runs.filter { it.game == run.game }.count { it.score > run.score } + 1
        return ok(JSONObject().put("leaderboard", board(c, run.game)).put("rank", rank))
    }

    private fun board(c: Creature, game: String) = JSONArray(runs.filter { it.game == game }.sortedByDescending { it.score }
        .take(10).map { r ->
            JSONObject().put("initials", r.initials ?: "AAAA").put("norm_score", r.score).put("is_you", r.creature == c.id)
        })

    // ---- catalog ------------------------------------------------------------------------

    /** 304 when If-None-Match carries the current ETag. */
    private fun catalog(r: Req): MockResponse {
        val cat = catalogJson()
        val etag = "\"${cat.getString("version")}\""
        if (r.ifNoneMatch == etag) return reply(304)
        return ok(cat).setHeader("ETag", etag)
    }
}
