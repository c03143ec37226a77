package app.raltavik.data

import android.content.Context
import app.raltavik.domain.Achievement
import app.raltavik.domain.ActiveAction
import app.raltavik.domain.Artifact
import app.raltavik.domain.CreatureState
import app.raltavik.domain.Memory
import app.raltavik.domain.Moment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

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

    /** Species key of the creature whose gift-reaction dialog is playing its closing animation. */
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
    private val memories = MutableStateFlow<List<Memory>>(emptyList())

    /** Found artifacts. */
    private val artifacts = MutableStateFlow<List<Artifact>>(emptyList())

    /** Artifact waiting to be revealed. In-memory only. */
    private val pendingArtifact = MutableStateFlow<Artifact?>(null)

    /** Earned achievements. */
    private val achievements = MutableStateFlow<List<Achievement>>(emptyList())

    /** Just-earned achievements not yet shown. */
    private val newlyEarned = MutableStateFlow<List<Achievement>>(emptyList())

    /** Current streak in days, passed to the home-screen widget. */
    private val streakDays = MutableStateFlow(0)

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

}
