package app.raltavik.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.raltavik.domain.Achievement
import app.raltavik.domain.ActiveAction
import app.raltavik.domain.Artifact
import app.raltavik.domain.CreatureState
import app.raltavik.domain.InteractionCatalog
import app.raltavik.domain.InteractionType
import app.raltavik.domain.IntroLine
import app.raltavik.domain.LeaderRow
import app.raltavik.domain.Memory
import app.raltavik.domain.MinigameResult
import app.raltavik.domain.MinigameStart
import app.raltavik.domain.Moment
import app.raltavik.domain.NameProposal
import app.raltavik.domain.PlaydateBroadcast
import app.raltavik.domain.PlaydateCoopSession
import app.raltavik.domain.PlaydateEncounter
import app.raltavik.domain.PlaydateMeeting
import app.raltavik.domain.RelationalMemory
import app.raltavik.domain.ToneQuestion
import app.raltavik.domain.predict
import app.raltavik.domain.predictOutcome
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Single source of truth for creature/memory state.
 * Keeps a mutable state flow that the UI observes, plus thin async helpers
 * that do network calls and update the flow.
 */
class CreatureRepository(private val appContext: Context, private val prefs: Prefs, private val api: ApiClient) {
    /**
     * SupervisorJob keeps one failed child job from cancelling its siblings.
     */
    private val bgScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A corrupt cached JSON yields null instead of a crash, so the app starts with no creature
     * until refresh() publishes one.
     */
    private val _state = MutableStateFlow<CreatureState?>(prefs.cachedCreature?.let { runCatching { CreatureState.fromJsonString(it) }.getOrNull() })
    val state: StateFlow<CreatureState?> = _state.asStateFlow()

    /**
     * As a StateFlow, this holds only the latest event, and setting an equal value again doesn't
     * notify collectors.
     */
    val events = MutableStateFlow<RepoEvent?>(null)
    val thinking = MutableStateFlow(false)

    /** Reply text of a chosen moment, shown as the dialog's closing line. */
    val dialogClosing = MutableStateFlow<String?>(null)

    /**
     * The same rule applies here: an unreadable stored action starts as null rather than failing
     * construction.
     */
    private val _activeAction = MutableStateFlow<ActiveAction?>(
        prefs.activeActionJson?.let { runCatching { ActiveAction.fromJsonString(it) }.getOrNull() }
    )
    val activeAction: StateFlow<ActiveAction?> = _activeAction.asStateFlow()

    /** Recent ambient moments. */
    val moments = MutableStateFlow<List<Moment>>(emptyList())

    /** Stored memories. */
    val memories = MutableStateFlow<List<Memory>>(emptyList())

    /** Found artifacts. */
    val artifacts = MutableStateFlow<List<Artifact>>(emptyList())

    /** Artifact waiting to be revealed. In-memory only. */
    val pendingArtifact = MutableStateFlow<Artifact?>(null)

    /** A same-session view of the achievement ladder. */
    val achievements = MutableStateFlow<List<Achievement>>(emptyList())

    /** Achievements the server now says are earned that are not yet in
     * `seenAchievements` — populated by [refreshAchievements]. */
    val newlyEarned = MutableStateFlow<List<Achievement>>(emptyList())

    /** Server-derived current streak (days), updated by [refreshAchievements]. */
    val streakDays = MutableStateFlow(0)

    private fun publish(s: CreatureState) {
        _state.value = s
        // This cache is what the constructor reads on the next launch.
        prefs.cachedCreature = s.toJson()
        // Merge any server-unlocked scenes into the local set. Union — never shrinks.
        if (s.unlockedScenes.isNotEmpty()) {
            // A set union, so scenes already held are kept and duplicates collapse.
            prefs.unlockedScenes = prefs.unlockedScenes + s.unlockedScenes
        }
        // Redraw the home-screen widget on every published state.
        // runCatching: a widget redraw failure must never affect the app's state handling.
        runCatching { PetWidget.refresh(appContext, s, streakDays.value) }
    }

    /** Persist/publish an ActiveAction (or clear it with null). Mirrors cachedCreature's mechanics. */
    private fun publishActiveAction(aa: ActiveAction?) {
        _activeAction.value = aa
        prefs.activeActionJson = aa?.toJson()
        // Clearing the action also clears the stored study client action id.
        if (aa == null) prefs.activeStudyClientActionId = null
    }

    /** Stamp "now" as the study-complete bubble baseline only once — idempotent, so
     *  later calls never reset it. */
    private fun flagStudyCompleteBubble() {
        // 0L means unset, so only the first call stamps the time.
        if (prefs.studyCompleteBubbleSince == 0L) {
            prefs.studyCompleteBubbleSince = System.currentTimeMillis()
        }
    }

    /** Device timezone offset in minutes east of UTC (e.g. 540 for Korea UTC+9; negative west). */
    private fun tzOffsetMinutes(): Int =
        java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000

    /** True when the error indicates the server rejected our session (401/403).
     *  Used to distinguish a deleted/invalid account from a transient offline failure. */
    private fun isAuthError(t: Throwable): Boolean {
        // Auth errors are recognised only from the message text. A throwable with no message
        // counts as a transient failure.
        val msg = t.message ?: return false
        return msg.contains("HTTP 401") || msg.contains("HTTP 403")
    }

    /** Clear registration state and surface Unauthorized so the UI navigates to Welcome. */
    private fun handleAuthError() {
        prefs.clearRegistration()
        // The creature is dropped before Unauthorized is emitted, so observers never see the old
        // state with the new event.
        _state.value = null
        events.value = RepoEvent.Unauthorized
    }

    // ── Auth ──────────────────────────────────────────────────────────

    /** Log the user out: invalidate the server-side session, then clear locally.
     *  After this call the registration is cleared and events emits Unauthorized. */
    suspend fun logout() {
        api.logout()   // clearRegistration() is called inside handleAuthError
        handleAuthError()
    }

    /** Permanently delete the account.
     *  On success: clears the registration and emits Unauthorized. */
    suspend fun deleteAccount(): Result<Unit> = runCatching {
        val ok = api.deleteAccount()
        // Throwing inside runCatching turns a false reply into Result.failure, and the local
        // registration is then kept.
        if (!ok) throw Exception("delete account failed")
        // After deletion session is gone server-side — treat exactly like Unauthorized.
        handleAuthError()
    }

    // ── Lifecycle ─────────────────────────────────────────────────────

    /** Re-fetch current state from the server. */
    suspend fun refresh() {
        val id = prefs.creatureId ?: return
        runCatching { api.getCreature(id) }
            .onSuccess { publish(it) }
            .onFailure {
                // Distinguish a deleted/invalid account (401/403) from a transient network
                // failure. On auth errors: wipe creds and stop here.
                // Offline → keep cache, non-fatal event.
                if (isAuthError(it)) {
                    handleAuthError()
                    // onFailure is inline, so this return leaves refresh() itself and skips the
                    // follow-up feed, action, achievement and artifact refreshes.
                    return
                }
                events.value = RepoEvent.Offline
            }
        // These still run after an offline failure, each with its own fallbacks, so a failed
        // creature fetch doesn't block the other feeds.
        refreshMoments()
        refreshActiveAction()
        refreshAchievements()
        refreshUnseenArtifacts()
    }

    /** Pull the ambient-moment feed. Cloud-mode only (local creatures are skipped). Best-effort. */
    suspend fun refreshMoments() {
        val id = prefs.creatureId ?: return
        // Creatures with this id prefix have no server feed, so nothing is fetched.
        if (id.startsWith("local-")) return
        runCatching { api.fetchMoments(id) }
            .onSuccess { moments.value = it }
    }


    suspend fun ackMoment(m: Moment) {
        val id = prefs.creatureId ?: return
        // The moment leaves the list and is marked seen before the network call, so a failed ack
        // still hides it; only a successful response is published.
        moments.value = moments.value.filterNot { it.id == m.id }
        prefs.markMomentSeen(m.id)
        runCatching { api.ackMoment(id, m.id) }.getOrNull()?.let { publish(it) }
    }

    /** Returns true when the choice brings back a follow-up moment or a reply;
     *  a follow-up is put in front of the moments, a reply goes to the dialog. */
    suspend fun chooseMoment(m: Moment, choiceId: String): Boolean {
        val id = prefs.creatureId ?: return false
        moments.value = moments.value.filterNot { it.id == m.id }
        prefs.markMomentSeen(m.id)
        // Reset in finally, so a failed or cancelled call never leaves thinking stuck on true.
        thinking.value = true
        var answered = false
        try {
            runCatching { api.chooseMoment(id, m.id, choiceId) }.getOrNull()?.let { r ->
                publish(r.state)
                val followUp = r.followUp
                // A follow-up takes precedence, so any reply that comes with it is not shown.
                if (followUp != null) {
                    moments.value = listOf(followUp) + moments.value
                    answered = true
                } else {
                    r.reply?.let {
                        dialogClosing.value = it
                        answered = true
                    }
                }
            }
        } finally { thinking.value = false }
        return answered
    }

    suspend fun sendChat(text: String) {
        // Creatures whose id starts with "local-" never reach the chat endpoint; like a missing id
        // or blank text, this returns without setting thinking.
        val id = prefs.creatureId?.takeIf { !it.startsWith("local-") } ?: return
        if (text.isBlank()) return
        thinking.value = true
        try {
            // The reply comes back as a new moment; earlier chat moments are
            // dropped and acknowledged so only the latest one stays.
            runCatching { api.chat(id, text.trim()) }.onSuccess { r ->
                publish(r.state)
                val supersededChatMoments = moments.value
                    .filter { it.kind == "chat" && it.id != r.moment.id }
                if (supersededChatMoments.isNotEmpty()) {
                    moments.value = moments.value.filterNot(supersededChatMoments::contains)
                    for (old in supersededChatMoments) {
                        prefs.markMomentSeen(old.id)
                        // Each ack failure is ignored and the loop goes on to the next old moment.
                        runCatching { api.ackMoment(id, old.id) }
                    }
                }
                if (r.deflected) events.value = RepoEvent.Deflected
                moments.value = listOf(r.moment) + moments.value
            }.onFailure { e ->
                if (e is ChatRateLimitedException) events.value = RepoEvent.RateLimited(e.retryAfterMs)
            }
        } finally { thinking.value = false }
    }

    suspend fun say() {
        // Ids with the "local-" prefix are never sent to the server; like a missing id, they
        // produce a plain talk event instead.
        val id = prefs.creatureId?.takeIf { !it.startsWith("local-") }
        if (id == null) {
            events.value = RepoEvent.Interacted(InteractionType.TALK)
            return
        }
        thinking.value = true
        try {
            // runCatching also catches cancellation, so a cancelled call ends in onFailure. The
            // new moment goes first, keeping the list newest first.
            runCatching { api.say(id) }
                .onSuccess { moments.value = listOf(it) + moments.value }
                // On failure fall back to a plain talk interaction.
                .onFailure { events.value = RepoEvent.Interacted(InteractionType.TALK) }
        } finally {
            // Runs on every exit path, so the thinking flag never stays set.
            thinking.value = false
        }
    }

    /**
     * Ensures an account exists; a no-op when a token is already stored.
     */
    suspend fun ensureInstantAccount(locale: String): Result<Unit> = runCatching {
        // A blank token counts as missing and triggers account creation.
        if (prefs.token.isNullOrBlank()) {
            val act = try {
                api.createAccount(locale = locale)
            } catch (error: ApiClient.ApiException) {
                // On an HTTP 409, rotate the device id and retry exactly once;
                // any other error, or a second failure, surfaces.
                if (!error.message.orEmpty().startsWith("HTTP 409")) throw error
                // The 409 check depends on the message prefix; a failed retry becomes a failed
                // Result.
                prefs.rotateDeviceId()
                api.createAccount(locale = locale)
            }
            prefs.token = act.token
            prefs.accountEmail = null
        }
    }

    /**
     * The three onboarding calls; each carries the UI locale tag.
     */
    suspend fun onboardingQuestions(locale: String): Result<List<ToneQuestion>> =
        runCatching { api.onboardingQuestions(locale) }

    suspend fun onboardingNames(
        answers: Map<String, String>,
        locale: String,
    ): Result<NameProposal> =
        runCatching { api.onboardingNames(answers, locale) }

    suspend fun onboardingIntro(
        name: String,
        toneVector: List<Float>,
        locale: String,
    ): Result<IntroLine> =
        runCatching { api.onboardingIntro(name, toneVector, locale) }

    // ====================================================================
    // 1) Creation: seeded genome, created on the server.
    // ====================================================================
    suspend fun createCompanion(
        name: String,
        toneVector: List<Float>,
        humanName: String?,
        description: String,
    ): Result<Unit> = runCatching {
        // The form name is fixed, so every new companion is seeded from the same form.
        val seed = seedForForm("aura_dragon")
        val created = api.createCreature(
            name = name,
            seed = seed,
            toneVector = toneVector,
            humanName = humanName,
        )
        // These writes run only after the server answers, so a failed create leaves the earlier id
        // and queues as they were. Cached data and queued work from an earlier creature are
        // cleared so none of it is replayed under the new id.
        prefs.creatureId = created.id
        prefs.cachedCreature = null
        prefs.pendingQueue = emptyList()
        prefs.pendingActionQueue = emptyList()
        prefs.activeActionJson = null
        prefs.pomodoroStateJson = null

        // Reset the moments list and publish the new creature.
        moments.value = emptyList()
        publish(created)

        // Store the intro payload as pending.
        val intro = JSONObject()
            .put("name", name)
            .put("locale", prefs.localeTag)
            .put("tone_vector", JSONArray(toneVector.map { it.toDouble() }))
        prefs.pendingIntro = intro.toString()

        // Refine the genome in the background when a description is given.
        if (description.isNotBlank()) {
            // This runs after createCompanion has already returned success. A failure here is
            // dropped and the first published creature stays; otherwise the response replaces it.
            bgScope.launch {
                runCatching {
                    val resp = api.generateGenome(created.id, description)
                    publish(resp)
                }
            }
        }
    }

    // ====================================================================
    // 2) Email attachment
    // ====================================================================
    suspend fun attachEmail(email: String, locale: String): Result<Unit> = runCatching {
        api.attachEmail(email, locale)
    }

    /** Requests an activation link for the given email and returns the
     *  string the server answers with. */
    suspend fun requestActivationLink(email: String, locale: String): Result<String> =
        runCatching { api.register(email, locale) }


    // -- app lifecycle ----------------------------------------------------

    suspend fun activateAndBootstrap(token: String): Result<Unit> = runCatching {
        val act = api.activate(token)
        prefs.token = act.token
        prefs.awaitingActivation = false

        // Creature name/seed/form chosen during onboarding, held until now.
        val pending = prefs.pendingOnboarding?.let { runCatching { JSONObject(it) }.getOrNull() }
        // Prefer the email the server echoes back after activation,
        // fall back to what onboarding already collected,
        // fall back to whatever was cached from a prior session.
        prefs.accountEmail = act.email
            ?: pending?.optString("email")?.takeIf { it.isNotBlank() }
            ?: prefs.accountEmail

        val existingId = prefs.creatureId
        if (existingId != null && existingId in act.creatureIds) {
            // Already bound to an account-owned creature -- nothing to do.
        } else if (act.creatureIds.isNotEmpty()) {
            // Account already owns a creature: bind to the first one
            // rather than creating a second.
            val creature = api.getCreature(act.creatureIds.first())
            prefs.creatureId = creature.id
            publish(creature)
        } else {
            val name = pending?.optString("name")?.takeIf { it.isNotBlank() } ?: "Raltavik"
            val baseForm = pending?.optString("form")?.takeIf { it.isNotBlank() }
            val seedObj = pending?.optJSONObject("seed")
            // A non-numeric seed value throws here and fails the whole bootstrap.
            val seed = seedObj?.let { obj ->
                obj.keys().asSequence().associateWith { obj.getDouble(it).toFloat() }
            } ?: emptyMap()
            val creature = api.createCreature(name, seed, baseForm)
            prefs.creatureId = creature.id
            publish(creature)
        }
        // Cleared only after every step succeeds; if anything throws, the onboarding data is kept
        // for a retry.
        prefs.pendingOnboarding = null
    }

    // -- gameplay ----------------------------------------------------------

    suspend fun interact(
        type: InteractionType,
        ritual: String? = null,
        overwhelm: Boolean = false,
        performance: Float? = null,
    ) {
        // Without a loaded creature the interaction is dropped, not queued.
        val current = _state.value ?: return
        // Taken before any network call so a queued replay keeps the moment of the tap, in
        // fractional seconds (1500 ms becomes 1.5).
        val ts = System.currentTimeMillis() / 1000.0
        val predicted = current.predictOutcome(type)

        // 1) Reaction is ALWAYS immediate.
        val optimistic = current.predict(type, predicted, performance = performance)
        publish(optimistic)
        events.value = RepoEvent.Interacted(type, predicted)

        // 2) Authoritative reconcile, best-effort.
        val creatureId = prefs.creatureId
        // A null id or one starting with "local-" has no server-side creature, so the interaction
        // is queued instead of sent; the optimistic state stays published.
        val liveAvailable = creatureId != null && !creatureId.startsWith("local-")
        if (!liveAvailable) {
            prefs.enqueue(type.wire, ts, performance)
            events.value = RepoEvent.Offline
            scheduleSync()
            return
        }

        // A ritual wins over gesture and object classification.
        val source = when {
            ritual != null -> "ritual"
            type.gestureOnly -> "gesture"
            type.isObject -> "object"
            else -> "grid"
        }
        // Any failure from the call is handled like being offline: queued with the original ts and
        // retried by sync.
        val response = runCatching {
            api.interact(
                id = creatureId!!,
                type = type.wire,
                clientTs = ts,
                source = source,
                ritual = ritual,
                overwhelm = overwhelm,
                performance = performance,
            )
        }.getOrNull()

        if (response == null) {
            prefs.enqueue(type.wire, ts, performance)
            events.value = RepoEvent.Offline
            scheduleSync()
        } else {
            val (state, message, settled, server) = response
            publish(state)
            // Re-emit only when the server disagrees with the prediction, so the UI does not
            // replay the same reaction.
            if (server.outcome != predicted.outcome ||
                server.reactionKey != predicted.reactionKey
            ) {
                events.value = RepoEvent.Interacted(type, server)
            }
            if (message != null) events.value = RepoEvent.Message(message)
            if (settled) {
                events.value = RepoEvent.Settled(state.settledForm ?: state.dominantForm)
            }
        }
    }


    // =====================================================================
    // === Interaction paths ===============================================
    // =====================================================================

    /**
     * A live sensor gesture. Optimistically mutates state, emits the
     * interaction via [events], and syncs to the backend when possible;
     * otherwise it is queued for a later sync.
     */
    suspend fun interactSensor(wire: String, visual: InteractionType) {
        val cur = _state.value ?: return
        // Captured before the request so a queued entry keeps the gesture's time, in seconds with
        // a fraction: 1700000000123 ms becomes 1700000000.123.
        val clientTs = System.currentTimeMillis() / 1000.0
        val def = InteractionCatalog.def(wire)

        // The local prediction is published before any network call. An unknown wire falls back to
        // the visual type's effect.
        publish(cur.predict(def?.effect ?: visual.effect))
        events.value = RepoEvent.Interacted(visual)

        val id = prefs.creatureId
        // Ids starting with "local-" have no server creature, so they are never sent and the
        // gesture is always queued.
        if (id != null && !id.startsWith("local-")) {
            runCatching { api.interact(id, wire, clientTs, source = "sensor") }
                .onSuccess { r ->
                    publish(r.state)
                    r.message?.let { events.value = RepoEvent.Message(it) }
                    if (r.settledNow)
                        // Falls back to the dominant form when no settled form is set.
                        events.value = RepoEvent.Settled(r.state.settledForm ?: r.state.dominantForm)
                    // Because onSuccess is inline, this return exits interactSensor itself, so a
                    // successful sync skips the queueing below; a failed or skipped call falls
                    // through to it.
                    return
                }
        }
        prefs.enqueue(wire, clientTs)
        events.value = RepoEvent.Offline
        scheduleSync()
    }

    /**
     * A loop-engine turn. The optimistic kernel tick is skipped; the
     * server's state is published on success.
     */
    suspend fun interactLoop(wire: String, turnsCompleted: Int, source: String) {
        val clientTs = System.currentTimeMillis() / 1000.0
        val id = prefs.creatureId
        if (id != null && !id.startsWith("local-")) {
            runCatching {
                // Negative turn counts are sent as 0.
                api.interact(id, wire, clientTs, source = source, turnsCompleted = turnsCompleted.coerceAtLeast(0))
            }.onSuccess { r ->
                publish(r.state)
                r.message?.let { events.value = RepoEvent.Message(it) }
                if (r.settledNow)
                    events.value = RepoEvent.Settled(r.state.settledForm ?: r.state.dominantForm)
                // Returns from interactLoop itself, so only a failed or skipped call is queued.
                return
            }
        }
        prefs.enqueue(wire, clientTs)
        events.value = RepoEvent.Offline
        scheduleSync()
    }

    // =====================================================================
    // === Active action ===================================================
    // =====================================================================

    suspend fun refreshActiveAction() {
        val id = prefs.creatureId ?: return
        if (id.startsWith("local-")) return
        // Read before the fetch, so a "study" action turning into null can be seen as its
        // completion.
        val prev = _activeAction.value
        runCatching { api.getActiveAction(id) }.onSuccess { fresh ->
            if (fresh == null && prev?.type == "study") flagStudyCompleteBubble()
            publishActiveAction(fresh)
        }
    }

    // =====================================================================
    // === Memories ========================================================
    // =====================================================================

    suspend fun refreshMemories() {
        val id = prefs.creatureId ?: return
        if (id.startsWith("local-")) return
        runCatching { api.getMemories(id) }.onSuccess { (list, _) ->
            memories.value = list
        }
    }

    /** The relational memory, or null if there is no server creature or the request fails. */
    suspend fun relationalMemory(): RelationalMemory? {
        val id = prefs.creatureId ?: return null
        if (id.startsWith("local-")) return null
        return runCatching { api.getRelationalMemory(id) }.getOrNull()
    }


    // Creatures with a "local-" id exist only on the device, so the server is not asked.
    private fun remoteCreatureId(): String? =
        prefs.creatureId?.takeIf { !it.startsWith("local-") }

    suspend fun forgetMemoryDay(day: String): RelationalMemory? {
        val id = remoteCreatureId() ?: return null
        // Returns null both for local creatures and on any request failure.
        return runCatching { api.forgetMemoryDay(id, day) }.getOrNull()
    }

    suspend fun forgetMemoryAll(): RelationalMemory? {
        val id = remoteCreatureId() ?: return null
        return runCatching { api.forgetMemoryAll(id) }.getOrNull()
    }

    // Puts the artifact at the front, replacing any older copy with the same id.
    private fun onArtifactArrived(a: Artifact) {
        artifacts.value = listOf(a) + artifacts.value.filterNot { it.id == a.id }
        if (!a.seen && pendingArtifact.value == null) {
            pendingArtifact.value = a
        }
    }

    fun addLocalArtifact(a: Artifact) {
        artifacts.value = listOf(a) + artifacts.value.filterNot { it.id == a.id }
    }

    suspend fun refreshArtifacts() {
        val id = remoteCreatureId() ?: return
        // On failure the current list is kept; only the first element of the result is used.
        runCatching { api.getArtifacts(id) }
            .onSuccess { (list, _) -> artifacts.value = list }
    }

    suspend fun refreshUnseenArtifacts() {
        val id = remoteCreatureId() ?: return
        runCatching { api.getUnseenArtifacts(id) }
            .onSuccess { list ->
                val first = list.firstOrNull()
                // Never replaces an artifact that is already pending; the rest of the unseen list
                // is left for later refreshes.
                if (first != null && pendingArtifact.value == null) {
                    pendingArtifact.value = first
                }
            }
    }

    suspend fun markArtifactSeen(artifactId: String) {
        // Clears the pending artifact before the server call, so it is dismissed even for a local
        // creature or when the request fails.
        pendingArtifact.value = pendingArtifact.value?.takeIf { it.id != artifactId }
        val id = remoteCreatureId() ?: return
        runCatching { api.markArtifactSeen(id, artifactId) }
            .onSuccess { updated ->
                artifacts.value = artifacts.value.map { if (it.id == updated.id) updated else it }
            }
    }

    // ─── Playdates ──────────────────────────────────────────────────────────
    // Playdate requests: broadcast, redeem, log and the co-op session calls. Each call
    // looks up the remote creature id and wraps the API result in a Result.
    suspend fun playdateBroadcast(): Result<PlaydateBroadcast> {
        // Without a remote creature id no request is sent; every call here fails with
        // notReconciled instead.
        val id = remoteCreatureId() ?: return Result.failure(notReconciled)
        return runCatching { api.playdateBroadcast(id) }
    }

    /** Publishes the updated creature; if the meeting unearthed an artifact,
     *  the artifact list is refreshed as well. */
    suspend fun playdateRedeem(code: String): Result<PlaydateMeeting> {
        val id = remoteCreatureId() ?: return Result.failure(notReconciled)
        // A failed redeem returns early, so the creature is not published and artifacts are not
        // refreshed.
        val (meeting, creature) = runCatching { api.playdateRedeem(id, code) }
            .getOrElse { return Result.failure(it) }
        // Publishing happens before the artifact refresh and before success is returned.
        publish(creature)
        if (meeting.artifactId != null) refreshArtifacts()
        return Result.success(meeting)
    }

    /**
     * The limit is passed to the API unchanged, including the default of 50.
     */
    suspend fun playdateLog(limit: Int = 50): Result<List<PlaydateEncounter>> {
        val id = remoteCreatureId() ?: return Result.failure(notReconciled)
        return runCatching { api.playdateLog(id, limit) }
    }

    /** Opens a shared co-op session with `friendId`. */
    suspend fun playdateCoopStart(friendId: String, gameType: String): Result<PlaydateCoopSession> {
        val id = remoteCreatureId() ?: return Result.failure(notReconciled)
        return runCatching { api.playdateCoopStart(id, friendId, gameType) }
    }

    /** The active co-op session, if any. */
    suspend fun playdateCoopActive(): Result<PlaydateCoopSession?> {
        val id = remoteCreatureId() ?: return Result.failure(notReconciled)
        // A success holding null means no active session; only errors become failures.
        return runCatching { api.playdateCoopActive(id) }
    }

    /** Reads the current state of a co-op session. */
    suspend fun playdateCoopGet(sessionId: String): Result<PlaydateCoopSession> {
        val id = remoteCreatureId() ?: return Result.failure(notReconciled)
        return runCatching { api.playdateCoopGet(id, sessionId) }
    }


    // ── Artifact favorites + achievements (synced, not offline-queued) ─────

    /**
     * Submit a co-op action for a playdate session.
     *
     * No offline queue: on failure the error is returned to the caller.
     */
    suspend fun playdateCoopAction(sessionId: String, action: String, payload: JSONObject): Result<PlaydateCoopSession> {
        val id = remoteCreatureId() ?: return Result.failure(notReconciled)
        return try { Result.success(api.playdateCoopAction(id, sessionId, action, payload)) }
        catch (e: Throwable) { Result.failure(e) }
    }


    /**
     * A getter, so each failure gets a fresh exception with its own stack trace.
     */
    private val notReconciled get() = IllegalStateException("Creature not reconciled yet")

    /**
     * Flip an artifact's favorite bit. This is NOT offline-queued: fail if we can't
     * reach the server. On success the local [artifacts] flow is patched too.
     */
    suspend fun toggleArtifactFavorite(artifactId: String, favorite: Boolean): Result<Artifact> {
        val id = remoteCreatureId() ?: return Result.failure(notReconciled)
        val r: Result<Artifact> = try { Result.success(api.favoriteArtifact(id, artifactId, favorite)) }
        catch (e: Throwable) { Result.failure(e) }
        // Replaces the matching id only; an artifact not already in the list is not added.
        r.onSuccess { updated ->
            artifacts.value = artifacts.value.map { if (it.id == updated.id) updated else it }
        }
        return r
    }

    /**
     * Pull the achievement ladder + current streak from the server. Best-effort:
     * on network failure we keep the last-known-good in-memory copy. Diffs the
     * returned list against the persisted `seenAchievements` set and populates
     * [newlyEarned] with anything fresh. Skip if no creature has reconciled yet
     * (no remote ids to fetch against).
     */
    suspend fun refreshAchievements() {
        val id = remoteCreatureId() ?: return
        val r: Result<Pair<List<Achievement>, Int>> = try { Result.success(api.fetchAchievements(id)) }
        catch (e: Throwable) { Result.failure(e) }
        if (r.isSuccess) {
            val (list, streak) = r.getOrThrow()
            achievements.value = list
            streakDays.value = streak
            // Widget refresh is best-effort; failures are ignored.
            runCatching { PetWidget.refresh(appContext, _state.value, streak) }
            // Diff against seen list so each achievement only earns its
            // animation/dialog once.
            val seen = prefs.seenAchievements
            // Unearned rungs are never fresh, even when their ids are unseen.
            val fresh = list.filter { it.earned && !seen.contains(it.id) }
            // Assigned only when something is fresh, so an empty diff never clears entries still
            // waiting for [markAchievementsSeen].
            if (fresh.isNotEmpty()) newlyEarned.value = fresh
        }
    }

    /** Mark these achievement ids as seen — called when the UI has finished
     * (or skipped) the animation/dialog for them. */
    fun markAchievementsSeen(ids: Collection<String>) {
        // Merged into the persisted set, not replacing it, so earlier acknowledgements survive.
        prefs.seenAchievements = prefs.seenAchievements + ids
        // Ids not in the pending list are ignored.
        newlyEarned.value = newlyEarned.value.filterNot { ids.contains(it.id) }
    }

    // ── Active action (study timer) ─────────────────────────────────────────

    /**
     * Start a server-authoritative study action. If the server can't be reached the
     * start is queued offline and the failure is still returned.
     */
    suspend fun startStudy(
        topic: String,
        remember: Boolean,
        clientActionId: String,
        type: String = "study",
    ): Result<Pair<ActiveAction, CreatureState>> {
        // A lambda, so the entry is built only on a path that queues it; a blank topic is stored
        // as null.
        val startEntry = StartStudyEntry(type, topic.ifBlank { null }, remember, clientActionId)
        // No id at all means there is no creature, so nothing is queued.
        val id = prefs.creatureId
            ?: return Result.failure(IllegalStateException("No creature yet"))
        // A `local-` id means the creature exists only on the device: the start is still queued
        // for replay, unlike the co-op and favorite paths, which just fail.
        if (id.startsWith("local-")) {
            return Result.failure(enqueueStudyOffline(startEntry(), IllegalStateException("Creature not reconciled yet")))
        }
        return try {
            val (action, creature) = api.startAction(id, type, topic, remember, clientActionId)
            publish(creature)
            // Persist the action id and reset the completion bubble.
            prefs.activeStudyClientActionId = clientActionId
            // Zero clears the completion-bubble timestamp for the new action.
            prefs.studyCompleteBubbleSince = 0L
            publishActiveAction(action)
            Result.success(action to creature)
        } catch (e: ActiveActionConflictException) {
            // The server reports an action already active: surface it, don't queue.
            Result.failure(e)
        } catch (e: Exception) {
            // Any other failure: queue the start for replay.
            // (See `enqueueStudyOffline`.)
            Result.failure(enqueueStudyOffline(startEntry(), e))
        }
    }

    /**
     * Queue a study start that failed to reach the server, emit an offline event and
     * schedule a sync. Returns [e] for the caller's failure result.
     */
    private fun enqueueStudyOffline(
        entry: PendingActionEntry,
        e: Exception,
    ): Exception {
        prefs.enqueueAction(entry)
        events.value = RepoEvent.Offline
        scheduleSync()
        // The original error is returned, so the caller's failure carries the real cause even
        // though the start was queued.
        return e
    }

    // ── Deliberate study ─────────────────────────────────────────────

    /** Returns failure if no creature exists yet or the local creature
     *  hasn't been reconciled with the server. On a network or server
     *  error the completion is queued offline as a complete_action entry. */
    suspend fun completeStudy(clientActionId: String? = null): Result<Triple<ActiveAction, CreatureState, Memory?>> {
        val id = prefs.creatureId ?: return Result.failure(IllegalStateException("No creature yet"))
        // Unlike interruptStudy, a completion for an unreconciled creature is refused, not queued.
        if (id.startsWith("local-")) {
            return Result.failure(IllegalStateException("Creature not reconciled yet"))
        }
        return try {
            val resp = api.completeAction(id, clientActionId)
            publish(resp.creature)
            flagStudyCompleteBubble()
            publishActiveAction(null)
            // The newest memory goes to the front.
            resp.memory?.let { memories.value = listOf(it) + memories.value }
            resp.artifact?.let { onArtifactArrived(it) }
            Result.success(Triple(resp.action, resp.creature, resp.memory))
        } catch (e: Exception) {
            // A 4xx means the server refused this clientId; queueing it again
            // would not help. Only enqueue on network errors or 5xx.
            val code = ((e as? ApiClient.ApiException)?.message)
                ?.substringAfter("HTTP ")
                ?.takeWhile { it.isDigit() }
                ?.toIntOrNull()
            // A message that does not parse as "HTTP <code> ..." yields a null code and is treated
            // as a network error, so it is queued.
            val isClientError = code != null && code in 400..499
            // Without a clientActionId nothing is queued. The entry's clientTs is in seconds as
            // a fraction, e.g. 1500 ms gives 1.5.
            if (clientActionId != null && !isClientError) {
                enqueueStudyOffline(
                    PendingActionEntry(
                        intent = "complete_action",
                        type = null,
                        topic = null,
                        remember = false,
                        clientActionId = clientActionId,
                        clientTs = System.currentTimeMillis() / 1000.0,
                    ),
                    e,
                )
            }
            Result.failure(e)
        }
    }

    /**
     * Interrupts the active study. If the creature isn't reconciled yet or
     * the request fails, the interruption is queued offline instead.
     */
    suspend fun interruptStudy(
        clientActionId: String,
        reason: String,
    ): Result<Triple<ActiveAction, CreatureState, String>> {
        // A lambda, so clientTs is taken when the failure is queued.
        val interruptEntry = InterruptStudyEntry(clientActionId, reason)
        val id = prefs.creatureId
            ?: return Result.failure(IllegalStateException("No creature yet"))
        if (id.startsWith("local-")) {
            // The interruption is queued so the sync after reconciliation can replay it.
            return Result.failure(enqueueStudyOffline(interruptEntry(), IllegalStateException("Creature not reconciled yet")))
        }
        return try {
            val (action, creature, line) = api.interruptAction(id, clientActionId, reason)
            publish(creature)
            publishActiveAction(null)
            // An interruption is not a completion; clear the study-complete bubble.
            prefs.studyCompleteBubbleSince = 0L
            events.value = RepoEvent.Message(line)
            Result.success(Triple(action, creature, line))
        } catch (e: Exception) {
            Result.failure(enqueueStudyOffline(interruptEntry(), e))
        }
    }

    // ── Sync (pending queue → one batch) ─────────────────────────────
    fun scheduleSync() {
        // Retries back off from 10 seconds and double each time: 10, 20, 40...
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE chains this run after any pending sync of the same name, and replaces
        // the chain if that earlier work failed or was cancelled.
        WorkManager.getInstance(appContext)
            .enqueueUniqueWork("raltavik-sync", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    suspend fun runSync(): Boolean {
        // Returns true when nothing is left to do now. Returns false only when a request failed.
        val id = prefs.creatureId ?: return true
        if (id.startsWith("local-")) {
            // Returning true here leaves the queue untouched for a later run.
            if (prefs.token == null) return true  // auth unresolved — leave queued
            // Create the local creature on the server, then flush any queued
            // interactions against its new id.
            val ok = runCatching {
                val personality = _state.value?.personality ?: emptyMap()
                val name = _state.value?.name ?: "Raltavik"
                val dominant = _state.value?.dominantForm
                val created = api.createCreature(name, personality, dominant)
                // The new id is saved before the queue is sent, so if that sync fails the next run
                // takes the real-id path and does not create the creature a second time.
                prefs.creatureId = created.id
                val queue = prefs.pendingQueue
                if (queue.isEmpty()) {
                    publish(created)
                } else {
                    val (creature, settledNow) = api.sync(created.id, queue, tzOffsetMinutes())
                    // The queue is cleared only after the server accepted it. A thrown error keeps
                    // it for a retry.
                    prefs.pendingQueue = emptyList()
                    publish(creature)
                    if (settledNow) {
                        events.value = RepoEvent.Settled(creature.settledForm ?: creature.dominantForm)
                    }
                }
                true
            }.getOrDefault(false)
            if (!ok) return false
        }

        // Read again because the reconciliation above may have replaced the local id.
        val realId = prefs.creatureId ?: return true
        // Pending actions go first. If they fail, the queue is not sent.
        if (!drainPendingActions(realId)) return false

        val queue = prefs.pendingQueue
        if (queue.isEmpty()) return true
        return runCatching {
            val (creature, settledNow) = api.sync(realId, queue, tzOffsetMinutes())
            prefs.pendingQueue = emptyList()
            publish(creature)
            // The sync may return the creature already settled.
            if (settledNow) {
                events.value = RepoEvent.Settled(creature.settledForm ?: creature.dominantForm)
            }
            true
        }.getOrDefault(false)
    }


    /**
     * Replays the queued offline actions against the server. Entries the server rejects with a 4xx
     * are dropped; any other failure keeps the entry queued. Returns false if any entry was kept.
     */
    private suspend fun drainPendingActions(creatureId: String): Boolean {
        val queue = prefs.pendingActionQueue
        // With an empty queue the stored value is left unchanged.
        if (queue.isEmpty()) return true
        val surviving = mutableListOf<PendingActionEntry>()
        var transientFailure = false
        // Entries replay in queue order, and a failure in one does not stop the later ones from
        // being tried.
        for (entry in queue) {
            val outcome = runCatching {
                when (entry.intent) {
                    "start_action" -> {
                        // An entry with no type is sent as "study".
                        val (action, creature) = api.startAction(
                            creatureId,
                            entry.type ?: "study",
                            entry.topic,
                            entry.remember,
                            entry.clientActionId,
                        )
                        publish(creature)
                        publishActiveAction(action)
                    }
                    "complete_action" -> {
                        val res = api.completeAction(creatureId, entry.clientActionId)
                        val (action, creature, memory) = res
                        publish(creature)
                        flagStudyCompleteBubble()
                        publishActiveAction(null)
                        if (memory != null) {
                            // The new memory goes to the front of the list.
                            memories.value = listOf(memory) + memories.value
                        }
                        res.artifact?.let { onArtifactArrived(it) }
                    }
                    "interrupt_action" -> {
                        val (action, creature, line) =
                            api.interruptAction(creatureId, entry.clientActionId, entry.reason)
                        publish(creature)
                        publishActiveAction(null)
                        // An interrupt clears the study-complete bubble, whereas a completion sets
                        // it.
                        prefs.studyCompleteBubbleSince = 0L
                        events.value = RepoEvent.Message(line)
                    }
                    else -> throw IllegalArgumentException("unknown action intent: ${entry.intent}")
                }
            }
            if (outcome.isFailure) {
                // The status code is read from the "HTTP <code> ..." part of the error message.
                val code = (outcome.exceptionOrNull() as? ApiClient.ApiException)?.message
                    ?.substringAfter("HTTP ")
                    ?.takeWhile { it.isDigit() }
                    ?.toIntOrNull()
                    // startAction reports its 409 as ActiveActionConflictException.
                    ?: 409.takeIf { outcome.exceptionOrNull() is ActiveActionConflictException }
                // A 4xx means the server refused the entry, so it is dropped. For example, "HTTP
                // 409 Conflict" gives 409 and the entry is dropped, while "HTTP 503 ..." gives 503
                // and the entry is kept. Errors that are not ApiException, including an unknown
                // intent, have no code and are kept.
                if (code == null || code !in 400..499) {
                    surviving.add(entry)
                    transientFailure = true
                }
            }
        }
        // The whole queue is replaced with the kept entries in their original order, so entries
        // that succeeded or got a 4xx are removed.
        prefs.pendingActionQueue = surviving
        return !transientFailure
    }

    // --- Minigames -----------------------------------------------------------------------------

    @Throws(JSONException::class)
    suspend fun minigameStart(game: String, clientRunId: String, source: String): MinigameStart {
        val cid = remoteCreatureId() ?: throw IllegalStateException("no creature")
        return api.minigameStart(cid, game, clientRunId, source)
    }

    @Throws(JSONException::class)
    suspend fun minigameFinish(
        game: String,
        rawScore: Int,
        skill: Float,
        won: Boolean,
        playedS: Double,
        difficulty: Float,
        clientRunId: String,
        source: String,
    ): MinigameResult {
        val cid = remoteCreatureId() ?: throw IllegalStateException("no creature")
        val (result, creature) =
            api.minigameFinish(cid, game, rawScore, skill, won, playedS, difficulty, clientRunId, source)
        publish(creature)
        return result
    }

    @Throws(JSONException::class)
    suspend fun minigameScore(game: String, runId: String, initials: String): Pair<List<LeaderRow>, Int> {
        val cid = remoteCreatureId() ?: throw IllegalStateException("no creature")
        return api.minigameScore(cid, game, runId, initials)
    }

    suspend fun minigameLeaderboard(game: String): List<LeaderRow> {
        val cid = remoteCreatureId() ?: throw IllegalStateException("no creature")
        return api.minigameLeaderboard(cid, game)
    }

    suspend fun acceptMinigameInvite(m: Moment) {
        val id = prefs.creatureId ?: return
        // убираем приглашение оптимистично
        moments.value = moments.value.filterNot { it.id == m.id }
        prefs.markMomentSeen(m.id)
        // "старт" игры с id, choiceId всегда "a"
        runCatching { api.chooseMoment(id, m.id, "a") }.onSuccess {
            publish(it.state)
        }
    }

    suspend fun acceptChatInvite(m: Moment) {
        val id = prefs.creatureId ?: return
        // локальные существа пропускаем
        if (id.startsWith("local-")) return

        moments.value = moments.value.filterNot { it.id == m.id }
        prefs.markMomentSeen(m.id)
        thinking.value = true
        try {
            runCatching { api.acceptChatInvite(id, m.id) }
                .onSuccess { resp ->
                    // Актуализируем state
                    publish(resp.state)
                    val followUp = resp.followUp ?: return@onSuccess
                    // При новом разговоре предыдущие реплики покидают ленту
                    val previous = moments.value
                        .filter { it.kind == "chat" && it.id != followUp.id }
                    if (previous.isNotEmpty()) {
                        moments.value = moments.value.filterNot { it in previous }
                        previous.forEach {
                            prefs.markMomentSeen(it.id)
                            // Each ack is wrapped on its own, so one failed ack doesn't stop the
                            // remaining ones, and the moment stays marked seen locally.
                            runCatching { api.ackMoment(id, it.id) }
                        }
                    }
                    // The follow-up goes to the front of the feed.
                    moments.value = listOf(followUp) + moments.value
                }
        } finally {
            // Reset in finally, so the flag clears even if publish throws or the call is
            // cancelled.
            thinking.value = false
        }
    }

    suspend fun runMomentsCheck(): Boolean {
        // No creature, or a local one, counts as a successful check.
        val id = prefs.creatureId ?: return true
        // локальные существа пропускаем
        if (id.startsWith("local-")) return true
        // On failure the current moments list is kept unchanged.
        return runCatching { moments.value = api.fetchMoments(id) }.isSuccess
    }

    /**
     * Проверяет сервер на свежий APK. Возвращает AppVersion если есть что предложить
     * (и эта версия не отклонена), иначе null.
     */
    suspend fun checkAppUpdate(force: Boolean = false): AppVersion? {
        val info = runCatching { api.appLatest() }.getOrNull() ?: return null
        if (!info.isNewerThanInstalled()) return null
        // обычное (опциональное) обновление пользователь мог отклонить — не зудим.
        // обязательное показываем всегда
        if (!force && prefs.updateDismissedVersionCode == info.versionCode && !info.isMandatory) return null
        return info
    }

}
