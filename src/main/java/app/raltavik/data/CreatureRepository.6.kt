package app.raltavik.data

import app.raltavik.domain.ActiveAction
import app.raltavik.domain.CreatureState
import app.raltavik.domain.InteractionCatalog
import app.raltavik.domain.InteractionType
import app.raltavik.domain.Memory
import app.raltavik.domain.RelationalMemory
import app.raltavik.domain.predict
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CreatureRepository(private val prefs: Prefs) {
    private val api = ApiClient()

    private val _state = MutableStateFlow<CreatureState?>(null)
    val state: StateFlow<CreatureState?> = _state
    val events = MutableStateFlow<RepoEvent?>(null)
    private val _activeAction = MutableStateFlow<ActiveAction?>(null)
    val memories = MutableStateFlow<List<Memory>>(emptyList())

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
                    publish(r.creature)
                    r.message?.let { events.value = RepoEvent.Message(it) }
                    if (r.settled)
                        // Falls back to the dominant form when no settled form is set.
                        events.value = RepoEvent.Settled(r.creature.settledForm ?: r.creature.dominantForm)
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
                publish(r.creature)
                r.message?.let { events.value = RepoEvent.Message(it) }
                if (r.settled)
                    events.value = RepoEvent.Settled(r.creature.settledForm ?: r.creature.dominantForm)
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

}
