package app.raltavik.data

import app.raltavik.BuildConfig
import app.raltavik.domain.Achievement
import app.raltavik.domain.ActiveAction
import app.raltavik.domain.Artifact
import app.raltavik.domain.CreatureState
import app.raltavik.domain.InteractionCatalog
import app.raltavik.domain.InteractionOutcome
import app.raltavik.domain.IntroLine
import app.raltavik.domain.LeaderRow
import app.raltavik.domain.Memory
import app.raltavik.domain.MinigameResult
import app.raltavik.domain.MinigameStart
import app.raltavik.domain.Moment
import app.raltavik.domain.NameProposal
import app.raltavik.domain.OnboardingJson
import app.raltavik.domain.PlaydateBroadcast
import app.raltavik.domain.PlaydateCoopSession
import app.raltavik.domain.PlaydateEncounter
import app.raltavik.domain.PlaydateMeeting
import app.raltavik.domain.RelationalMemory
import app.raltavik.domain.ToneQuestion

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client for the backend API. All calls are suspend functions.
 *
 * Auth: authenticated requests carry `Authorization: Bearer <token>` with the
 * session token stored in [Prefs].
 */
class ApiClient(
    private val prefs: Prefs,
    httpClientOverride: OkHttpClient? = null,
    /** Optional client for the LLM-backed endpoints; defaults to a long-read-timeout client. */
    httpLlmOverride: OkHttpClient? = null,
) {
    /**
     * Every request body here is sent as UTF-8 JSON.
     */
    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * Default timeouts are 5 s to connect and 10 s between reads. The override replaces the whole
     * client, timeouts included.
     */
    private val http: OkHttpClient = httpClientOverride
        ?: OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    // LLM endpoints get a longer read timeout and an overall call timeout.
    private val httpLlm: OkHttpClient = httpLlmOverride
        ?: OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(70, TimeUnit.SECONDS)
            .build()
    /**
     * This is a getter, so the base URL is rebuilt on every request rather than captured once:
     * the System property "raltavik.api.base" when set, else BuildConfig.API_BASE.
     */
    private val base: String get() = System.getProperty("raltavik.api.base") ?: BuildConfig.API_BASE

    /**
     * This serialises the object and tags it with the JSON media type.
     */
    private fun body(o: JSONObject) = o.toString().toRequestBody(json)

    /** Adds the stored session token to a request, when one exists. */
    private fun Request.Builder.authed(): Request.Builder {
        // With no stored token, the request is still sent, just without an Authorization header.
        prefs.token?.let { header("Authorization", "Bearer $it") }
        return this
    }

    // ---- account activation ----------------------------------------------

    /** Result of activation/creation: the token that now owns these creatures. */
    data class Activation(val token: String, val creatureIds: List<String>, val email: String?)

    /**
     * token is required, and a missing token throws. A missing creature_ids array gives an empty
     * range, so the !! inside map is reached only when the array exists. email becomes null when
     * it is absent, JSON null, or blank.
     */
    private fun activationOf(o: JSONObject): Activation = Activation(
        token = o.getString("token"),
        creatureIds = o.optJSONArray("creature_ids").let { a ->
            (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
        },
        email = if (o.has("email") && !o.isNull("email")) o.optString("email").takeIf { it.isNotBlank() } else null,
    )

    /** Create an open account for this install, server-side. */
    suspend fun createAccount(locale: String): Activation {
        // This request has no Authorization header; the account is tied to this install by
        // device_id.
        val req = Request.Builder().url("$base/v1/accounts")
            .post(JSONObject().put("device_id", prefs.deviceId).put("locale", locale).toString().toRequestBody(json))
            .build()
        return activationOf(exec(req))
    }

    /** Attach an email to the current account. */
    suspend fun attachEmail(email: String, locale: String) {
        val req = Request.Builder().url("$base/v1/accounts/me/email")
            .authed()
            .post(JSONObject().put("email", email).put("locale", locale).toString().toRequestBody(json))
            .build()
        exec(req)
    }

    /** Email-first registration; returns the server's status (defaults to "pending"). */
    suspend fun register(email: String, locale: String): String {
        // This request is unauthenticated. A response without status reads as "pending".
        val req = Request.Builder().url("$base/v1/accounts/register")
            .post(
                JSONObject()
                    .put("device_id", prefs.deviceId)
                    .put("email", email)
                    .put("locale", locale)
                    .toString().toRequestBody(json),
            )
            .build()
        return exec(req).optString("status", "pending")
    }

    /** Redeem an activation token for this install. */
    suspend fun activate(token: String): Activation {
        // This request is unauthenticated. The redeemed token and device_id together yield a new
        // Activation.
        val req = Request.Builder().url("$base/v1/accounts/activate")
            .post(
                JSONObject()
                    .put("token", token)
                    .put("device_id", prefs.deviceId)
                    .toString().toRequestBody(json),
            )
            .build()
        return activationOf(exec(req))
    }

    /** Best-effort server-side logout; failures are ignored. */
    suspend fun logout() {
        // runCatching swallows every failure, network and HTTP alike, so logout always returns
        // normally. Any local sign-out must not depend on this call succeeding.
        runCatching {
            val req = Request.Builder().url("$base/v1/accounts/logout")
                .authed()
                .post("{}".toRequestBody(json))
                .build()
            exec(req)
        }
    }

    /** Delete the account server-side. Best-effort; returns false on failure. */
    suspend fun deleteAccount(): Boolean = runCatching {
        val req = Request.Builder().url("$base/v1/accounts/me")
            .authed()
            .delete()
            .build()
        exec(req)
        true
    }.getOrDefault(false)

    // ---- creature --------------------------------------------------------

    suspend fun createCreature(
        name: String,
        seed: Map<String, Float>,
        form: String? = null,
        toneVector: List<Float>? = null,
        humanName: String? = null,
    ): CreatureState {
        // The locale comes from prefs, not a parameter, unlike the onboarding calls.
        val req = Request.Builder().url("$base/v1/creatures")
            .authed()
            .post(
                JSONObject()
                    .put("device_id", prefs.deviceId)
                    .put("name", name)
                    .put("locale", prefs.localeTag)
                    // Form is sent only when one was picked.
                    .apply { if (!form.isNullOrBlank()) put("form", form) }
                    .put("personality_seed", JSONObject(seed.mapValues { it.value.toDouble() }))
                    .apply {
                        // Onboarding tone vector; sent only when it has all five entries.
                        if (toneVector != null && toneVector.size == 5) {
                            // Exactly five entries are required; any other size drops tone_vector
                            // from the body without error. Widening can expose binary digits: 0.1f
                            // is sent as 0.10000000149011612.
                            put(
                                "tone_vector",
                                JSONArray(toneVector.map { it.toDouble() }),
                            )
                        }
                        // Optional human name; skipped when blank.
                        if (!humanName.isNullOrBlank()) put("human_name", humanName)
                    }
                    .toString().toRequestBody(json),
            ).build()
        return CreatureState.fromJson(exec(req))
    }

    // ---- LLM onboarding --------------------------------------------------

    /** Fetch the onboarding questions for the locale. */
    suspend fun onboardingQuestions(locale: String): List<ToneQuestion> {
        // The locale is form-encoded, so a space becomes "+". A tag like "en-US" passes through
        // unchanged.
        val req = Request.Builder()
            .url("$base/v1/onboarding/questions?locale=${URLEncoder.encode(locale, "UTF-8")}")
            .authed()
            .get()
            .build()
        return OnboardingJson.questions(exec(req))
    }

    /** Propose creature names from the onboarding answers. */
    suspend fun onboardingNames(answers: Map<String, String>, locale: String): NameProposal {
        val req = Request.Builder().url("$base/v1/onboarding/names")
            .authed()
            .post(JSONObject().put("answers", JSONObject(answers)).put("locale", locale).toString().toRequestBody(json))
            .build()
        return OnboardingJson.names(exec(req, llm = true))
    }

    /** Get the creature's intro line for the reveal. */
    suspend fun onboardingIntro(name: String, toneVector: List<Float>, locale: String): IntroLine {
        val req = Request.Builder().url("$base/v1/onboarding/intro")
            .authed()
            .post(
                JSONObject()
                    .put("name", name)
                    .put("tone_vector", JSONArray(toneVector.map { it.toDouble() }))
                    .put("locale", locale)
                    .toString().toRequestBody(json),
            )
            .build()
        return OnboardingJson.intro(exec(req, llm = true))
    }

    /**
     * Ask the server to generate the creature's genome from a description.
     * Runs on the LLM client and returns the updated CreatureState read from
     * the response's embedded `creature` object.
     */
    suspend fun generateGenome(id: String, description: String): CreatureState {
        val req = Request.Builder().url("$base/v1/creatures/$id/genome/generate")
            .authed()
            .post(JSONObject().put("description", description).toString().toRequestBody(json))
            .build()
        // The generated creature arrives nested under creature, and a missing object throws. This
        // runs on the long-timeout client.
        val creature = exec(req, llm = true).getJSONObject("creature")
        return CreatureState.fromJson(creature)
    }

    suspend fun getCreature(id: String): CreatureState {
        val req = Request.Builder().url("$base/v1/creatures/$id").authed().get().build()
        return CreatureState.fromJson(exec(req))
    }

    // ---- interaction -----------------------------------------------------

    data class InteractResponse(
        val state: CreatureState,
        val message: String?,
        val settledNow: Boolean,
        /** Outcome parsed from the interaction response. */
        val outcome: InteractionOutcome,
    )

    suspend fun interact(
        id: String,
        type: String,
        clientTs: Double,
        source: String = "grid",
        ritual: String? = null,
        overwhelm: Boolean = false,
        turnsCompleted: Int? = null,
        performance: Float? = null,
    ): InteractResponse {
        /**
         * Optional fields are omitted rather than sent as null. overwhelm is written only when
         * true, so false and absent look the same to the server.
         */
        val payload = JSONObject()
            .put("type", type)
            .put("client_ts", clientTs)
            .put("source", source)
            .apply {
                if (ritual != null) put("ritual", ritual)
                if (overwhelm) put("overwhelm", true)
                if (turnsCompleted != null) put("turns_completed", turnsCompleted)
                if (performance != null) put("performance", performance)
            }
        val req = Request.Builder().url("$base/v1/creatures/$id/interactions")
            .authed()
            .post(payload.toString().toRequestBody(json))
            .build()
        /**
         * org.json's isNull is true both for a missing key and for JSON null, so either gives a
         * null message. A present string is kept even when empty. creature is required.
         */
        val o = exec(req)
        return InteractResponse(
            state = CreatureState.fromJson(o.getJSONObject("creature")),
            message = if (o.isNull("message")) null else o.optString("message"),
            settledNow = o.optBoolean("settled_now", false),
            outcome = InteractionOutcome.fromJson(o),
        )
    }

    // ---- moments ---------------------------------------------------------

    suspend fun fetchMoments(id: String): List<Moment> {
        val req = Request.Builder()
            .url("$base/v1/creatures/$id/moments")
            .authed()
            .get()
            .build()
        val arr = exec(req).optJSONArray("moments") ?: JSONArray()
        return (0 until arr.length()).map { Moment.fromJson(arr.getJSONObject(it)) }
    }

    /** Mark a moment as seen; returns the refreshed creature. */
    suspend fun ackMoment(id: String, momentId: String): CreatureState {
        // The body is an empty JSON object; the refreshed creature is nested under creature.
        val req = Request.Builder()
            .url("$base/v1/creatures/$id/moments/$momentId/seen")
            .authed()
            .post(JSONObject().toString().toRequestBody(json))
            .build()
        return CreatureState.fromJson(exec(req).getJSONObject("creature"))
    }

    /** Submit a choice for a moment. Runs on the LLM client. */
    suspend fun chooseMoment(id: String, momentId: String, choiceId: String): ChooseResult {
        val req = Request.Builder()
            .url("$base/v1/creatures/$id/moments/$momentId/choose")
            .authed()
            .post(JSONObject().put("choice_id", choiceId).toString().toRequestBody(json))
            .build()
        // reply is null when it is missing, JSON null, or blank. follow_up is optional and parsed
        // only when it is an object. creature is required.
        val o = exec(req, llm = true)
        return ChooseResult(
            CreatureState.fromJson(o.getJSONObject("creature")),
            if (o.isNull("reply")) null
                else o.optString("reply").takeIf { it.isNotBlank() },
            o.optJSONObject("follow_up")?.let { Moment.fromJson(it) },
        )
    }

    /** Ask the creature to speak; returns the resulting moment. */
    suspend fun say(id: String): Moment {
        val req = Request.Builder()
            .url("$base/v1/creatures/$id/say")
            .authed()
            .post("{}".toRequestBody(json))
            .build()
        // The spoken moment is nested under moment and is required.
        return Moment.fromJson(exec(req, llm = true).getJSONObject("moment"))
    }

    /** Accept the free-text chat invite carried by a moment. */
    suspend fun acceptChatInvite(id: String, momentId: String): ChooseResult {
        val req = Request.Builder()
            .url("$base/v1/creatures/$id/chat/accept")
            .authed()
            .post(JSONObject().put("moment_id", momentId).toString().toRequestBody(json))
            .build()
        val o = exec(req, llm = true)
        return ChooseResult(
            CreatureState.fromJson(o.getJSONObject("creature")),
            if (o.isNull("reply")) null
                else o.optString("reply").takeIf { it.isNotBlank() },
            o.optJSONObject("follow_up")?.let { Moment.fromJson(it) },
        )
    }

    // ---- achievements ----------------------------------------------------

    /** The creature's achievements + consecutive-days streak. */
    suspend fun fetchAchievements(id: String): Pair<List<Achievement>, Int> {
        val req = Request.Builder()
            .url("$base/v1/creatures/$id/achievements")
            .authed()
            .get()
            .build()
        val o = exec(req)
        val arr = o.optJSONArray("achievements") ?: JSONArray()
        val list = (0 until arr.length()).map { Achievement.fromJson(arr.getJSONObject(it)) }
        // streak_days defaults to 0 when the server omits it.
        return list to o.optInt("streak_days", 0)
    }

    // ---- free-text chat --------------------------------------------------

    /**
     * Free-text chat turn. Raises [ChatRateLimitedException] on 429, read from
     * the `detail` object of the error body (`reason`, `retry_after_ms`).
     */
    suspend fun chat(id: String, text: String): ChatResult = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$base/v1/creatures/$id/chat")
            .authed()
            .post(JSONObject().put("text", text).toString().toRequestBody(json))
            .build()
        // Runs on the LLM client; the raw response is read so 429 can be told apart.
        execute(req, llm = true).use { r ->
            val bodyStr = r.body?.string() ?: ""
            // 429 is checked before isSuccessful because it is itself unsuccessful and would
            // otherwise become a generic ApiException. If the 429 body is not JSON, or lacks
            // detail, reason or retry_after_ms, a JSONException escapes instead of
            // ChatRateLimitedException.
            if (r.code == 429) {
                val detail = JSONObject(bodyStr).getJSONObject("detail")
                throw ChatRateLimitedException(
                    detail.getString("reason"),
                    detail.getLong("retry_after_ms"),
                )
            }
            if (!r.isSuccessful) throw ApiException("HTTP ${r.code}: $bodyStr")
            val o = JSONObject(bodyStr)
            ChatResult(
                CreatureState.fromJson(o.getJSONObject("creature")),
                Moment.fromJson(o.getJSONObject("moment")),
                o.optBoolean("deflected", false),
            )
        }
    }

    // ---- sync ------------------------------------------------------------

    suspend fun sync(
        id: String,
        pending: List<PendingInteraction>,
        tzOffsetMin: Int,
    ): Pair<CreatureState, Boolean> {
        // Each pending item gets its own source. It is "gesture" only when the catalog marks its
        // surface as gesture; unknown wire names, where def returns null, fall back to "grid".
        val arr = JSONArray()
        for (p in pending) {
            // Per-item source derived from the catalog surface.
            val surface = InteractionCatalog.def(p.wire)?.surface
            val src = if (surface == "gesture") "gesture" else "grid"
            arr.put(
                JSONObject()
                    .put("type", p.wire)
                    .put("client_ts", p.clientTs)
                    .put("source", src)
                    .apply { p.performance?.let { put("performance", it) } },
            )
        }
        // Every sync also sends the current prefs snapshot (locale, playdate flag,
        // rememberMyStudies, scene and unlocked scenes), so the server sees these settings change
        // on the next sync.
        val req = Request.Builder().url("$base/v1/creatures/$id/sync")
            .authed()
            .post(
                JSONObject()
                    .put("pending", arr)
                    .put("tz_offset_minutes", tzOffsetMin)
                    .put("locale", prefs.localeTag)
                    .put("playdate_enabled", prefs.playdateEnabled)
                    .put("artifact_text_opt_in", prefs.rememberMyStudies)
                    .put("scene_id", prefs.sceneId)
                    .put("unlocked_scenes", JSONArray(prefs.unlockedScenes.toList()))
                    .toString().toRequestBody(json),
            ).build()
        // settled_now defaults to false when it is absent.
        val o = exec(req)
        return CreatureState.fromJson(o.getJSONObject("creature")) to
            o.optBoolean("settled_now", false)
    }

    // ---- background actions ----------------------------------------------

    suspend fun startAction(
        creatureId: String,
        type: String,
        topic: String?,
        remember: Boolean,
        clientActionId: String?,
    ): Pair<ActiveAction, CreatureState> = withContext(Dispatchers.IO) {
        // type and remember are always sent, while topic and client_action_id are sent only when
        // non-null.
        val payload = JSONObject()
            .put("type", type)
            .put("remember", remember)
            .put("locale", prefs.localeTag)
        if (topic != null) payload.put("topic", topic)
        if (clientActionId != null) payload.put("client_action_id", clientActionId)
        val req = Request.Builder().url("$base/v1/creatures/$creatureId/actions")
            .authed()
            .post(body(payload))
            .build()
        // Both action and creature are required in the response. Generation runs on the
        // long-timeout client.
        execute(req, llm = true).use { r ->
            val text = r.body?.string() ?: ""
            // 409: another action is already running; report it to the caller
            if (r.code == 409) {
                // The conflict body must have the shape {"detail":{"active":{...}}}. Any other shape
                // throws JSONException instead of the conflict exception.
                val detail = JSONObject(text).getJSONObject("detail")
                throw ActiveActionConflictException(
                    ActiveAction.fromJson(detail.getJSONObject("active")),
                )
            }
            // This runs after the 409 check, so a conflict never surfaces as a generic ApiException.
            if (!r.isSuccessful) throw ApiException("HTTP ${r.code}: $text")
            val o = JSONObject(text)
            ActiveAction.fromJson(o.getJSONObject("action")) to
                CreatureState.fromJson(o.getJSONObject("creature"))
        }
    }

    suspend fun getActiveAction(creatureId: String): ActiveAction? = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$base/v1/creatures/$creatureId/actions/active")
            .authed()
            .get()
            .build()
        // The status is tested before the body is read, because a 204 carries no body and
        // JSONObject("") would throw. 204 is the only status that maps to "no active action"; any
        // other non-2xx throws.
        execute(req).use { r ->
            if (r.code == 204) return@withContext null
            val bodyStr = r.body?.string() ?: ""
            if (!r.isSuccessful) throw ApiException("HTTP ${r.code}: $bodyStr")
            val o = JSONObject(bodyStr)
            ActiveAction.fromJson(o.getJSONObject("action"))
        }
    }

    data class CompleteActionResult(
        val action: ActiveAction,
        val creature: CreatureState,
        val memory: Memory?,
        val artifact: Artifact?,
    )

    suspend fun completeAction(
        creatureId: String,
        clientActionId: String?,
    ): CompleteActionResult = withContext(Dispatchers.IO) {
        val payload = JSONObject()
        // When the id is null the key is left out, so it is never sent as JSON null.
        if (clientActionId != null) payload.put("client_action_id", clientActionId)
        val req = Request.Builder().url("$base/v1/creatures/$creatureId/actions/complete")
            .authed()
            .post(body(payload))
            .build()
        /**
         * Completion uses the LLM client. memory and artifact are each parsed only when
         * present as objects.
         */
        val o = exec(req, llm = true)
        CompleteActionResult(
            action = ActiveAction.fromJson(o.getJSONObject("action")),
            creature = CreatureState.fromJson(o.getJSONObject("creature")),
            memory = o.optJSONObject("memory")?.let { Memory.fromJson(it) },
            artifact = o.optJSONObject("artifact")?.let { Artifact.fromJson(it) },
        )
    }

    // ---- artifacts -------------------------------------------------------

    suspend fun getArtifacts(
        creatureId: String,
        limit: Int = 30,
        cursor: String? = null,
    ): Pair<List<Artifact>, String?> = withContext(Dispatchers.IO) {
        // limit and cursor are placed into the query as given. For example, limit 30 with cursor
        // "abc" gives ".../artifacts?limit=30&cursor=abc".
        val base2 = "$base/v1/creatures/$creatureId/artifacts?limit=$limit"
        val url = if (cursor != null) "$base2&cursor=$cursor" else base2
        val req = Request.Builder().url(url).authed().get().build()
        val o = exec(req)
        val arr = o.optJSONArray("artifacts") ?: JSONArray()
        val list = (0 until arr.length()).map { Artifact.fromJson(arr.getJSONObject(it)) }
        // A missing, JSON-null or empty next_cursor all mean there are no more pages.
        val nextCursor = if (o.isNull("next_cursor")) null else o.optString("next_cursor").takeIf { it.isNotEmpty() }
        list to nextCursor
    }

    /** Artifacts the user hasn't seen yet. */
    suspend fun getUnseenArtifacts(
        creatureId: String,
    ): List<Artifact> = withContext(Dispatchers.IO) {
        val url = "$base/v1/creatures/$creatureId/artifacts/unseen"
        val req = Request.Builder().url(url).authed().get().build()
        val o = exec(req)
        val arr = o.optJSONArray("artifacts") ?: JSONArray()
        (0 until arr.length()).map { Artifact.fromJson(arr.getJSONObject(it)) }
    }

    /** Mark a single artifact as seen; returns the updated artifact. */
    suspend fun markArtifactSeen(
        creatureId: String,
        artifactId: String,
    ): Artifact = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$base/v1/creatures/$creatureId/artifacts/$artifactId/seen")
            .authed()
            .post("{}".toRequestBody(json))
            .build()
        // This endpoint returns the artifact as the top-level object, not nested.
        Artifact.fromJson(exec(req))
    }

    /** Set or clear an artifact's `favorite` flag; returns the updated artifact. */
    suspend fun favoriteArtifact(
        creatureId: String,
        artifactId: String,
        favorite: Boolean,
    ): Artifact = withContext(Dispatchers.IO) {
        val url = "$base/v1/creatures/$creatureId/artifacts/$artifactId/favorite"
        val req = Request.Builder().url(url).authed()
            .post(JSONObject().put("favorite", favorite).toString().toRequestBody(json))
            .build()
        // The whole response body is the updated artifact.
        Artifact.fromJson(exec(req))
    }

    // ---- playdate --------------------------------------------------------
    //
    // broadcast mints a code, redeem presents another device's code (with
    // this install's `scene_id`), log lists recent encounters.

    suspend fun playdateBroadcast(creatureId: String): PlaydateBroadcast =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$base/v1/creatures/$creatureId/playdate/broadcast")
                .authed()
                .post("{}".toRequestBody(json))
                .build()
            PlaydateBroadcast.fromJson(exec(req))
        }

    suspend fun playdateRedeem(creatureId: String, code: String): Pair<PlaydateMeeting, CreatureState> =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$base/v1/creatures/$creatureId/playdate/redeem")
                .authed()
                .post(JSONObject()
                    .put("code", code)
                    .put("scene_id", prefs.sceneId)
                    .toString().toRequestBody(json))
                .build()
            val o = exec(req)
            // The meeting is parsed from the top-level object, and the creature from its nested
            // creature field.
            PlaydateMeeting.fromJson(o) to
                CreatureState.fromJson(o.getJSONObject("creature"))
        }

    suspend fun playdateLog(creatureId: String, limit: Int = 50): List<PlaydateEncounter> =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$base/v1/creatures/$creatureId/playdate/log?limit=$limit")
                .authed()
                .get()
                .build()
            val arr = exec(req).optJSONArray("encounters") ?: JSONArray()
            (0 until arr.length()).map { PlaydateEncounter.fromJson(arr.getJSONObject(it)) }
    }

    // ---- co-op playdate --------------------------------------------------

    suspend fun playdateCoopStart(
        creatureId: String,
        friendId: String,
        gameType: String,
    ): PlaydateCoopSession = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$base/v1/creatures/$creatureId/playdate/coop/start")
            .authed()
            .post(JSONObject().put("friend_id", friendId).put("game_type", gameType).toString().toRequestBody(json))
            .build()
        PlaydateCoopSession.fromJson(exec(req))
    }

    /** The creature's active co-op session, or null if none. */
    suspend fun playdateCoopActive(creatureId: String): PlaydateCoopSession? =
        withContext(Dispatchers.IO) {
            // Any failure is treated as "no session".
            runCatching {
                val req = Request.Builder()
                    .url("$base/v1/creatures/$creatureId/playdate/coop/active")
                    .authed().get().build()
                PlaydateCoopSession.fromJson(exec(req))
            }.getOrNull()
        }

    suspend fun playdateCoopGet(creatureId: String, sessionId: String): PlaydateCoopSession =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$base/v1/creatures/$creatureId/playdate/coop/$sessionId")
                .authed().get().build()
            PlaydateCoopSession.fromJson(exec(req))
        }

    /** Send an action with its payload to a co-op session. */
    suspend fun playdateCoopAction(
        creatureId: String,
        sessionId: String,
        action: String,
        payload: JSONObject,
    ): PlaydateCoopSession = withContext(Dispatchers.IO) {
        // The caller's payload is embedded as the nested payload field.
        val body = JSONObject().put("action", action).put("payload", payload)
        val req = Request.Builder()
            .url("$base/v1/creatures/$creatureId/playdate/coop/$sessionId/action")
            .authed()
            .post(body.toString().toRequestBody(json))
            .build()
        PlaydateCoopSession.fromJson(exec(req))
    }

    /**
     * Interrupt the in-flight action. Returns the interrupted action, the updated creature and the
     * frustration line.
     */
    suspend fun interruptAction(
        creatureId: String,
        clientActionId: String?,
        reason: String?,
    ): Triple<ActiveAction, CreatureState, String> = withContext(Dispatchers.IO) {
        val payload = JSONObject()
        // Null id and reason are left out of the body rather than sent as null.
        if (clientActionId != null) payload.put("client_action_id", clientActionId)
        if (reason != null) payload.put("reason", reason)
        val req = Request.Builder().url("$base/v1/creatures/$creatureId/actions/interrupt")
            .authed()
            .post(body(payload))
            .build()
        // frustration_line falls back to outcome_message, and to "" when both are missing or JSON
        // null.
        val o = exec(req, llm = true)
        Triple(
            ActiveAction.fromJson(o.getJSONObject("action")),
            CreatureState.fromJson(o.getJSONObject("creature")),
            if (!o.isNull("frustration_line")) o.getString("frustration_line")
                else if (o.isNull("outcome_message")) "" else o.optString("outcome_message"),
        )
    }

    /**
     * Fetch a page of the creature's memories. Returns the list, the total
     * (defaults to the page size) and the limit echoed by the server.
     */
    suspend fun getMemories(
        creatureId: String,
        limit: Int = 50,
        offset: Int = 0,
    ): Triple<List<Memory>, Int, Int> = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$base/v1/creatures/$creatureId/memories?limit=$limit&offset=$offset")
            .authed()
            .get()
            .build()
        val o = exec(req)
        val arr = o.optJSONArray("memories") ?: JSONArray()
        val list = (0 until arr.length()).map { Memory.fromJson(arr.getJSONObject(it)) }
        // When total is absent it falls back to this page's size (12 memories returned gives total
        // 12). A missing limit echoes the requested one.
        Triple(list, o.optInt("total", list.size), o.optInt("limit", limit))
    }

    // ---- relational memory -----------------------------------------------

    suspend fun getRelationalMemory(creatureId: String): RelationalMemory {
        val req = Request.Builder()
            .url("$base/v1/creatures/$creatureId/memory")
            .authed()
            .get()
            .build()
        return RelationalMemory.fromJson(exec(req))
    }

    /** Erase one day's reflection; returns the snapshot from the nested `memory` field. */
    suspend fun forgetMemoryDay(creatureId: String, day: String): RelationalMemory {
        val req = Request.Builder()
            .url("$base/v1/creatures/$creatureId/memory/reflections/$day")
            .authed()
            .delete()
            .build()
        val o = exec(req)
        // A missing memory object is parsed from an empty JSONObject, so the call does not throw
        // on that shape.
        return RelationalMemory.fromJson(o.optJSONObject("memory") ?: JSONObject())
    }

    /** Wipe the entire memory. Mirrors [forgetMemoryDay]. */
    suspend fun forgetMemoryAll(creatureId: String): RelationalMemory {
        val req = Request.Builder()
            .url("$base/v1/creatures/$creatureId/memory")
            .authed()
            .delete()
            .build()
        val o = exec(req)
        // Same response shape and fallback as the single-day delete.
        return RelationalMemory.fromJson(o.optJSONObject("memory") ?: JSONObject())
    }

    // ---- interaction catalog ---------------------------------------------
    //
    // Fetches the interaction catalog from `GET /v1/catalog/interactions`.
    // Returns the raw JSON body + the `ETag` so the caller can send it back
    // as `If-None-Match` next time. A 304 result (`notModified = true`,
    // `json` null) means the cached snapshot is current.

    data class CatalogResponse(
        val notModified: Boolean,
        val json: String?,
        val etag: String?,
    )

    suspend fun fetchInteractionCatalog(etag: String?): CatalogResponse =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder()
                .url("$base/v1/catalog/interactions")
                .get()
            /**
             * The header is added only for a non-empty etag, so the first fetch is always
             * unconditional and gets a full body.
             */
            if (!etag.isNullOrEmpty()) builder.header("If-None-Match", etag)
            /**
             * This request is sent without authed(), so it carries no Authorization header. On
             * 304, the caller's own etag is handed back, so the cached snapshot keeps the
             * validator it was fetched with.
             */
            execute(builder.build()).use { r ->
                if (r.code == 304) {
                    return@withContext CatalogResponse(notModified = true, json = null,
                        etag = etag)
                }
                // Unlike exec, this error message leaves out the response body.
                if (!r.isSuccessful) throw ApiException("HTTP ${r.code}")
                val body = r.body?.string() ?: ""
                // Prefer the ETag header; fall back to the quoted body `version`.
                val newEtag = r.header("ETag")
                    ?: runCatching {
                        "\"" + JSONObject(body).optString("version") + "\""
                    }.getOrNull()
                return@withContext CatalogResponse(notModified = false, json = body,
                    etag = newEtag)
            }
        }

    // ---- app update ------------------------------------------------------

    /** Read the latest available app version from `GET /v1/app/latest`. */
    suspend fun appLatest(): AppVersion = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$base/v1/app/latest")
            .get()
            .build()
        val o = exec(req)
        // version_code and apk_url are required and throw when missing. mandatory_below defaults
        // to 0, and the notes and name default to "". Like the catalog fetch, this request carries
        // no token.
        AppVersion(
            o.getInt("version_code"),
            o.optString("version_name", ""),
            o.getString("apk_url"),
            o.optString("notes", ""),
            o.optInt("mandatory_below", 0),
        )
    }

    // ---- minigames -------------------------------------------------------

    suspend fun minigameStart(
        creatureId: String,
        game: String,
        clientRunId: String,
        source: String,
    ): MinigameStart {
        val req = Request.Builder()
            .url("$base/v1/creatures/$creatureId/minigames/start")
            .authed()
            .post(JSONObject()
                .put("game", game)
                .put("client_run_id", clientRunId)
                .put("source", source)
                .toString().toRequestBody(json))
            .build()
        return MinigameStart.fromJson(exec(req))
    }

    suspend fun minigameFinish(
        creatureId: String,
        game: String,
        rawScore: Int,
        skill: Float,
        won: Boolean,
        playedS: Double,
        difficulty: Float,
        clientRunId: String,
        source: String,
    ): Pair<MinigameResult, CreatureState> {
        val req = Request.Builder()
            .url("$base/v1/creatures/$creatureId/minigames/finish")
            .authed()
            .post(JSONObject()
                .put("game", game)
                .put("raw_score", rawScore)
                .put("skill", skill.toDouble())
                .put("won", won)
                .put("played_s", playedS)
                .put("difficulty", difficulty.toDouble())
                .put("client_run_id", clientRunId)
                .put("source", source)
                .toString().toRequestBody(json))
            .build()
        val o = exec(req)
        return MinigameResult.fromJson(o) to CreatureState.fromJson(o.getJSONObject("creature"))
    }

    suspend fun minigameScore(
        creatureId: String,
        game: String,
        runId: String,
        initials: String,
    ): Pair<List<LeaderRow>, Int> {
        val req = Request.Builder()
            .url("$base/v1/creatures/$creatureId/minigames/score")
            .authed()
            .post(JSONObject()
                .put("game", game)
                .put("run_id", runId)
                .put("initials", initials)
                .toString().toRequestBody(json))
            .build()
        val o = exec(req)
        // rank defaults to 0 when absent. listFrom receives null when the leaderboard array is
        // missing.
        return LeaderRow.listFrom(o.optJSONArray("leaderboard")) to o.optInt("rank", 0)
    }

    suspend fun minigameLeaderboard(
        creatureId: String,
        game: String,
    ): List<LeaderRow> {
        val req = Request.Builder()
            .url("$base/v1/creatures/$creatureId/minigames/leaderboard?game=$game")
            .authed()
            .get()
            .build()
        val o = exec(req)
        // This endpoint lists rows under scores, while the score submission uses leaderboard.
        return LeaderRow.listFrom(o.optJSONArray("scores"))
    }

    /**
     * Every parsed call goes through here. The blocking call runs on Dispatchers.IO, so callers
     * may stay on any dispatcher. The body is read in full before the status check, so a non-2xx
     * response fails with "HTTP <code>: <body>". A 2xx response with a non-object body throws
     * org.json's JSONException rather than ApiException.
     */
    private suspend fun exec(req: Request, llm: Boolean = false): JSONObject = withContext(Dispatchers.IO) {
        // use closes the response on every path, including the throws, so the pooled connection is
        // released.
        execute(req, llm).use { resp ->
            val bodyStr = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw ApiException("HTTP ${resp.code}: $bodyStr")
            // A blank success body becomes an empty object instead of a parse error.
            if (bodyStr.isBlank()) JSONObject() else JSONObject(bodyStr)
        }
    }

    /**
     * Send an HTTP request without folding non-2xx into an ApiException, so
     * callers can branch on specific status codes. LLM-backed calls pass
     * `llm = true` to run on [httpLlm]; everything else uses [http].
     */
    private fun execute(req: Request, llm: Boolean = false): Response =
        (if (llm) httpLlm else http).newCall(req).execute()

    /**
     * The message carries the HTTP status, plus the response body when the caller included it.
     */
    class ApiException(msg: String) : Exception(msg)

    /**
     * CHAT_MIN_INTERVAL_MS is 1500 ms, which is 1.5 s.
     */
    companion object {
        /** Minimum interval between chat sends, in milliseconds. */
        const val CHAT_MIN_INTERVAL_MS = 1500L
    }
}
