package app.raltavik.data

import android.content.Context
import app.raltavik.domain.Achievement
import app.raltavik.domain.ActiveAction
import app.raltavik.domain.Artifact
import app.raltavik.domain.CreatureState
import app.raltavik.domain.PlaydateCoopSession
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class CreatureRepository(
    private val appContext: Context,
    private val prefs: Prefs,
    private val api: ApiClient,
) {
    private val _state = MutableStateFlow<CreatureState?>(null)
    private val events = MutableStateFlow<RepoEvent?>(null)

    // ── Artifact favorites + achievements (synced, not offline-queued) ─────

    private val artifacts = MutableStateFlow<List<Artifact>>(emptyList())
    /** A same-session view of the achievement ladder. */
    val achievements = MutableStateFlow<List<Achievement>>(emptyList())

    /** Achievements the server now says are earned that are not yet in
     * `seenAchievements` — populated by [refreshAchievements]. */
    val newlyEarned = MutableStateFlow<List<Achievement>>(emptyList())

    /** Server-derived current streak (days), updated by [refreshAchievements]. */
    val streakDays = MutableStateFlow(0)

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

    /** Server creature id, or null if there is none yet or it is still a `local-` placeholder. */
    private fun remoteCreatureId(): String? =
        prefs.getCreatureId()?.takeIf { !it.startsWith("local-") }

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
            val seen = prefs.getSeenAchievements()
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
        prefs.setSeenAchievements(prefs.getSeenAchievements() + ids)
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
        val startEntry = {
            PendingActionEntry(
                clientActionId = clientActionId,
                type = type,
                multiplier = 1,
                topic = topic.ifBlank { null },
                remember = remember,
                source = "personal",
                lat = null, lon = null, pose = null,
            )
        }
        // No id at all means there is no creature, so nothing is queued.
        val id = prefs.getCreatureId()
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
            prefs.setActiveStudyClientActionId(clientActionId)
            // Zero clears the completion-bubble timestamp for the new action.
            prefs.setStudyCompleteBubbleSince(0L)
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
}
