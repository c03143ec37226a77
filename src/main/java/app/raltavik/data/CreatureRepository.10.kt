package app.raltavik.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.raltavik.domain.ActiveAction
import app.raltavik.domain.CreatureState
import app.raltavik.domain.Memory
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow

class CreatureRepository(
    private val appContext: Context,
    private val prefs: Prefs,
    private val api: ApiClient,
    private val _state: MutableStateFlow<CreatureState?>,
    private val events: MutableStateFlow<RepoEvent?>,
    private val memories: MutableStateFlow<List<Memory>>,
) {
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
            publishActiveAction(null)
            flagStudyCompleteBubble()
            // The newest memory goes to the front.
            resp.memory?.let { memories.value = listOf(it) + memories.value }
            resp.artifact?.let { onArtifactArrived(it) }
            Result.success(Triple(resp.action, resp.creature, resp.memory))
        } catch (e: Exception) {
            // A 4xx means the server refused this clientId; queueing it again
            // would not help. Only enqueue on network errors or 5xx.
            val code = ((e as? ApiClient.ApiException)?.message)
                ?.substringAfter("HTTP ")
                ?.substringBefore(' ')
                ?.toIntOrNull()
            // A message that does not parse as "HTTP <code> ..." yields a null code and is treated
            // as a network error, so it is queued.
            val isClientError = code != null && code in 400..499
            // Without a clientActionId nothing is queued. The entry's occurredAt is in seconds as
            // a fraction, e.g. 1500 ms gives 1.5.
            if (clientActionId != null && !isClientError) {
                enqueueStudyOffline(
                    PendingActionEntry(
                        kind = "complete_action",
                        actionType = null,
                        durationMinutes = null,
                        overdue = false,
                        clientId = clientActionId,
                        occurredAt = System.currentTimeMillis() / 1000.0,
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
        // A lambda, so occurredAt is taken when the failure is queued.
        val interruptEntry = {
            PendingActionEntry(
                kind = "interruption",
                reason = reason,
                clientId = clientActionId,
                occurredAt = System.currentTimeMillis() / 1000.0,
            )
        }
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
                val forgottenName = _state.value?.name ?: "Raltavik"
                val dominant = _state.value?.dominantForm
                val created = api.createCreature(forgottenName, personality, dominant)
                // The new id is saved before the queue is sent, so if that sync fails the next run
                // takes the real-id path and does not create the creature a second time.
                prefs.creatureId = created.id
                val queue = prefs.pendingQueue
                if (queue.isEmpty()) {
                    publish(created)
                } else {
                    val (creature, settleCompleting) = api.sync(created.id, queue, tzOffsetMinutes())
                    // The queue is cleared only after the server accepted it. A thrown error keeps
                    // it for a retry.
                    prefs.pendingQueue = emptyList()
                    publish(creature)
                    if (settleCompleting) {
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
            val (creature, settleCompleting) = api.sync(realId, queue, tzOffsetMinutes())
            prefs.pendingQueue = emptyList()
            publish(creature)
            // The sync may return the creature already settled.
            if (settleCompleting) {
                events.value = RepoEvent.Settled(creature.settledForm ?: creature.dominantForm)
            }
            true
        }.getOrDefault(false)
    }

}
