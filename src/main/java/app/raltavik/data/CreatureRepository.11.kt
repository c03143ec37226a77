package app.raltavik.data

import app.raltavik.domain.LeaderRow
import app.raltavik.domain.Memory
import app.raltavik.domain.MinigameResult
import app.raltavik.domain.MinigameStart
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONException

class CreatureRepository(
    private val prefs: Prefs,
    private val api: ApiClient,
) {

    private val events = MutableStateFlow<RepoEvent?>(null)

    private val memories = MutableStateFlow<List<Memory>>(emptyList())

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
                        val (action, creature, memory) = Triple(res.action, res.creature, res.memory)
                        publish(creature)
                        publishActiveAction(null)
                        flagStudyCompleteBubble()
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
                    ?.substringBefore(' ')
                    ?.toIntOrNull()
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

    /** The stored creature id, or null if there is none or it is only a local placeholder. */
    fun getRealCreatureId(): String? {
        // Ids starting with "local-" are never sent to the server, so the minigame calls below
        // throw IllegalStateException until a real id is stored.
        return prefs.creatureId?.takeIf { !it.startsWith("local-") }
    }

    @Throws(JSONException::class)
    suspend fun minigameStart(game: String, clientRunId: String, source: String): MinigameStart {
        val cid = getRealCreatureId() ?: throw IllegalStateException("no creature")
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
        val cid = getRealCreatureId() ?: throw IllegalStateException("no creature")
        val (result, creature) =
            api.minigameFinish(cid, game, rawScore, skill, won, playedS, difficulty, clientRunId, source)
        publish(creature)
        return result
    }

    @Throws(JSONException::class)
    suspend fun minigameScore(game: String, runId: String, initials: String): Pair<List<LeaderRow>, Int> {
        val cid = getRealCreatureId() ?: throw IllegalStateException("no creature")
        return api.minigameScore(cid, game, runId, initials)
    }

    suspend fun minigameLeaderboard(game: String): List<LeaderRow> {
        val cid = getRealCreatureId() ?: throw IllegalStateException("no creature")
        return api.minigameLeaderboard(cid, game)
    }
}
